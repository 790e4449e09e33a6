// Stand-in for Google Analytics' Logger.
package com.google.android.gms.analytics;

public class Logger {

    /**
     * The library's LogLevel also defines INFO, WARNING and ERROR.
     */
    public interface LogLevel {
        int VERBOSE = 0;
    }

    private int logLevel;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
}
