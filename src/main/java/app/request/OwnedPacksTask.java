/*
 * Wraps the pack list and the download rows held by the ConfigCache singleton in one ParseBundle.
 * When the task runs through BaseTask.execute, the bundle reaches the callback on the main thread.
 */
package app.request;

import com.zenretia.snapon.model.ParseBundle;

import app.callback.ConfigCallback;
import app.store.ConfigCache;
import app.tasks.BaseTask;

/**
 * The packs the server lists, with their download rows.
 */
public class OwnedPacksTask extends BaseTask<ParseBundle> {

    public OwnedPacksTask(ConfigCallback<ParseBundle> callback) {
        super(callback);
    }

    @Override
    public ParseBundle call() throws Exception {
        ConfigCache cache = ConfigCache.getInstance();
        return new ParseBundle(cache.getPacks(), cache.getDownloadPacks());
    }
}
