/*
 * Saves FreeImage records as Gson JSON in a private preferences file, keyed by each image's file
 * name. Saving an image whose name is already stored replaces the old record.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenretia.snapon.model.FreeImage;

/**
 * The bundled free images, by file name.
 */
public class FreeImageStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.zenretia.snapon.free_images", Context.MODE_PRIVATE);
    }

    public static void save(Context context, FreeImage image) {
        prefs(context).edit().putString(image.getFileName(), new Gson().toJson(image)).apply();
    }

    public static FreeImage find(Context context, String fileName) {
        String json = prefs(context).getString(fileName, null);
        // An unknown file name returns null without parsing anything.
        return json == null ? null : new Gson().fromJson(json, FreeImage.class);
    }
}
