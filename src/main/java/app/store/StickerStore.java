/*
 * Stores a scale coefficient per sticker name, grouped under string keys, as one JSON file in the
 * app's private storage. Every read parses the whole file again, and every save loads the map,
 * changes it in memory and rewrites the whole file. Sticker names are matched case-insensitively,
 * and the first match in a key's list is the one used.
 */
package app.store;

import android.content.Context;

import app.util.Logger;

import com.zenretia.snapon.model.StickerMap;
import com.zenretia.snapon.model.StickerWithSize;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StickerStore {
    private Context context;

    protected final Gson gson = new Gson();

    private String fileName = "snap-on.json";

    private FileOutputStream outputStream;

    /**
     * Set from disk by saveCoefficient before each change; saveNewSticker writes into it, so it
     * must be non-null by then.
     */
    private HashMap<String, List<StickerWithSize>> stickers;

    public StickerStore(Context ctx) {
        context = ctx;
    }

    /**
     * Puts a one-entry list under the key, replacing any list already there, then writes the whole
     * map.
     */
    private void saveNewSticker(String key, StickerWithSize sticker) {

        List<StickerWithSize> list = new ArrayList<>();
        list.add(sticker);
        stickers.put(key, list);
        String json = gson.toJson(new StickerMap(stickers));
        Logger.log(StickerStore.class, json);
        writeFile(json);
    }

    private void writeFile(String json) {
//write to file
        try {
            // MODE_PRIVATE truncates the file, so each write replaces the entire stored map;
            // failures are only printed.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(json.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HashMap<String, List<StickerWithSize>> loadStickers() {
        StringBuilder sb;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined with no separator, which the JSON parse tolerates because line
                // breaks only occur between tokens.
                sb.append(line);
            }
            bufferedReader.close();
            String json = sb.toString();
            StickerMap stickerMap = gson.fromJson(json, StickerMap.class);
            // An empty file (a write cut short or under way) reads as null, as a missing one does
            return stickerMap == null ? null : stickerMap.getStickers();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns 0 when the file is missing or unreadable, the key is absent, or no name matches;
     * e.g. a stored "Hat" at 1.5 gives 1.5 for "hat".
     */
    public float getCoefficient(String key, String name) {
        HashMap<String, List<StickerWithSize>> stickers = loadStickers();
        if (stickers != null && stickers.containsKey(key)) {
            for (StickerWithSize sticker : stickers.get(key)) {
                if (sticker.getStickerName().equalsIgnoreCase(name)) {
                    return sticker.getCoefficient();
                }
            }
        }
        return 0;
    }

    public void saveCoefficient(String key, String name, float newValue) {
        // Reads the file again, so the save builds on what is on disk rather than on an older copy
        // in memory.
        stickers = loadStickers();
        StickerWithSize sticker = new StickerWithSize(name, newValue);
        if (stickers != null) {
            if (stickers.containsKey(key)) {
                List<StickerWithSize> list = stickers.get(key);
                boolean found = false;
                Iterator<StickerWithSize> it = list.iterator();
                while (it.hasNext()) {
                    StickerWithSize s = it.next();
                    // Changes the entry inside the loaded list itself, so the map written below
                    // already carries the new value.
                    if (s.getStickerName().equalsIgnoreCase(name)) {
                        s.setCoefficient(newValue);
                        found = true;
                        break;
                    }
                }
                StickerMap stickerMap;
                if (!found) {
                    // A name not yet under this key is appended at the end of its list.
                    list.add(sticker);
                    stickers.put(key, list);
                    stickerMap = new StickerMap(stickers);
                } else {
                    stickerMap = new StickerMap(stickers);
                }

                writeFile(gson.toJson(stickerMap));
            } else {
                saveNewSticker(key, sticker);
            }
        } else {
            // Nothing could be loaded, so the write leaves a file holding only this key.
            stickers = new HashMap<>();
            saveNewSticker(key, sticker);
        }

    }
}
