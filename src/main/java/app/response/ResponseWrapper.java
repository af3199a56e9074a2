/*
 * Wraps an open HttpURLConnection so that image tasks can read its status and body without
 * handling IOException. Each such failure is rethrown as IllegalStateException.
 */
package app.response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The answer to an image request: its status and its body.
 */
public class ResponseWrapper {
    private final HttpURLConnection connection;

    public ResponseWrapper(HttpURLConnection connection) {
        this.connection = connection;
    }

    public boolean isSuccessful() {
        try {
            int code = connection.getResponseCode();
            // Any 2xx code counts as success, so 204 passes while 304 and 404 do not.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public InputStream getStream() {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
