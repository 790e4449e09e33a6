// Stand-in for the Facebook SDK's Graph API response.
package com.facebook;

import java.net.HttpURLConnection;

/**
 * Unlike the SDK's Response, this keeps no graph object or error.
 */
public class Response {

    private final HttpURLConnection connection;

    Response(HttpURLConnection connection) {
        this.connection = connection;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "Response{connection=" + connection.getURL() + "}";
    }
}
