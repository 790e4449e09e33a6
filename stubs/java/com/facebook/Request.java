// Stand-in for the Facebook SDK's Graph API request. Facebook sign-in is not rebuilt here: no
// session is ever open, so every request is answered as unauthorized, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public Request(String graphPath, Bundle parameters, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(new Response(unauthorized()));
                }
            }
        });
    }

    private HttpURLConnection unauthorized() {
        try {
            return new HttpURLConnection(new URL("https://graph.facebook.com/" + graphPath)) {
                {
                    responseCode = HTTP_UNAUTHORIZED;
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
