package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callback.ConfigCallback;
import app.error.ConfigError;

/**
 * Runs call() on a background thread and hands its result, or its failure, to the callback on the
 * main thread, once: a task that reported an error sends no result. call() may also be run
 * directly on the caller's thread.
 */
public abstract class BaseTask<T> implements Callable<T> {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected final ConfigCallback<T> callback;
    private volatile boolean failed;

    public BaseTask(ConfigCallback<T> callback) {
        this.callback = callback;
    }

    public void execute() {
        executor.execute(() -> {
            try {
                T result = call();
                if (callback != null && !failed) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    protected void onError(Exception e) {
        failed = true;
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onError(new ConfigError(e)));
    }
}
