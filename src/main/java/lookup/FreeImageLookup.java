package lookup;

import android.content.Context;

import com.zenretia.snapon.model.FreeImage;

import app.storage.FreeImageStore;

/**
 * Tells whether a sticker file is one of the bundled free images, and which pack it advertises.
 */
public class FreeImageLookup {
    public static FreeImage findByFileName(Context context, String fileName) {
        return FreeImageStore.find(context, fileName);
    }
}
