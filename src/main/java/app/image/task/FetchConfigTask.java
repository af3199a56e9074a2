/*
 * Returns the ParseConfig held by the ConfigCache singleton as this task's result; the callback is
 * only handed to BaseTask.
 */
package app.image.task;

import com.parse.ParseConfig;

import app.store.ConfigCache;
import app.tasks.BaseTask;
import app.callback.ConfigCallback;

public class FetchConfigTask extends BaseTask<ParseConfig> {

    public FetchConfigTask(ConfigCallback<ParseConfig> callback) {
        super(callback);
    }

    @Override
    public ParseConfig call() throws Exception {
        return ConfigCache.getInstance().getConfig();
    }
}
