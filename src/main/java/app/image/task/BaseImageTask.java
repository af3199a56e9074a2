package app.image.task;

import java.net.HttpURLConnection;
import java.net.URL;

import app.callback.ConfigCallback;
import app.tasks.BaseTask;
import app.response.ResponseWrapper;

/**
 * Fetches the URL given by getUrl() and lets the subclass turn the answer into a result.
 * A failure goes to onError and the result is null.
 */
public abstract class BaseImageTask<T> extends BaseTask<T> {

    public BaseImageTask(ConfigCallback<T> callback) {
        super(callback);
    }

    protected abstract String getUrl();

    protected abstract T parseResponse(ResponseWrapper response);

    @Override
    public T call() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            return parseResponse(new ResponseWrapper(connection));
        } catch (Exception e) {
            onError(e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
