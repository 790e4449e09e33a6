// Stand-in for the INFOnline (IVW) measurement library's event types.
package de.infonline.lib;

public enum IOLEventType {
    ViewAppeared, DataRefresh
}
