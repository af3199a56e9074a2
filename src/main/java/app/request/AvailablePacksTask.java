package app.request;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zenretia.snapon.model.ParseBundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.callback.ConfigCallback;
import app.store.ConfigCache;
import app.tasks.BaseTask;

/**
 * Packs kept on the device (ConfigCache pins every pack it fetches) that the server no longer
 * lists, so that a user who got one still finds it. They come without download rows.
 */
public class AvailablePacksTask extends BaseTask<ParseBundle> {

    public AvailablePacksTask(ConfigCallback<ParseBundle> callback) {
        super(callback);
    }

    @Override
    public ParseBundle call() throws Exception {
        Set<String> served = new HashSet<>();
        for (ParseObject pack : ConfigCache.getInstance().getPacks()) {
            served.add(pack.getObjectId());
        }
        List<ParseObject> kept = new ArrayList<>();
        for (ParseObject pack : ParseQuery.getQuery("Pack").fromLocalDatastore().find()) {
            if (!served.contains(pack.getObjectId())) kept.add(pack);
        }
        return new ParseBundle(kept, new ArrayList<>());
    }
}
