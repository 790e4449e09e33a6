// Stand-in for the Facebook SDK's Graph API request. Facebook sign-in is not rebuilt here: the
// stand-in plays a signed-in user. It logs what it is sent and answers on the main thread: 200 to a
// post to me/feed or me/photos that carries a message or a picture, and 400 to any other post.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private static final String TAG = Request.class.getName();

    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public Request(String graphPath, Bundle parameters, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        final String message = parameters.getString("message");
        final byte[] picture = parameters.getByteArray("picture");
        Log.i(TAG, String.format("post to %s, message: %s, picture: %s bytes", graphPath, message,
                picture == null ? "no" : Integer.toString(picture.length)));
        final boolean posted = ("me/feed".equals(graphPath) || "me/photos".equals(graphPath))
                && ((message != null && !message.isEmpty()) || picture != null);
        final int responseCode = posted ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_BAD_REQUEST;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(new Response(answer(responseCode)));
                }
            }
        });
    }

    /**
     * Unlike the SDK's, which carried the request, this connection never opens: connect and
     * disconnect do nothing, and only the preset response code stands for the answer.
     */
    private HttpURLConnection answer(final int code) {
        try {
            return new HttpURLConnection(new URL("https://graph.facebook.com/" + graphPath)) {
                {
                    responseCode = code;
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
