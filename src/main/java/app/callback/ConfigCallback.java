package app.callback;

import app.error.ConfigError;

/**
 * Result of a background task, delivered on the main thread.
 */
public interface ConfigCallback<T> {
    void onSuccess(T data);

    void onError(ConfigError error);
}
