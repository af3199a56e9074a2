/*
 * Keeps a usage record per image in private SharedPreferences, keyed by image path, with a JSON
 * value holding the path, last-used time in milliseconds and a use count. recordUsage reads any
 * existing record, bumps it and writes it back with apply. getRecentImagePaths parses every
 * record, keeps those whose file still exists, and orders the paths by ImageUsage ordering: higher
 * count first, then more recent first. One editor, made in the constructor, serves every write.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryStore
{
    private SharedPreferences prefs;
    /**
     * Shared by every write; each put or remove is followed by its own apply.
     */
    private SharedPreferences.Editor editor;

    public HistoryStore(Context context)
    {
        prefs = context.getSharedPreferences("com.zenretia.snapon.history", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    private Map sortByUsage(Map map)
    {
        // The comparator ranks keys by looking up their values in the map passed in, not in the
        // sorted map, so that map must hold a value for every key inserted here.
        Map sorted = new TreeMap(new UsageComparator(map));
        sorted.putAll(map);
        return sorted;
    }

    /**
     * Adds an entry for the supplied image path, or increments its usage count.
     */
    public void recordUsage(String imagePath)
    {
        ImageUsage usage = null;

        // An unreadable stored value is logged and replaced by a fresh record with count 0, so the
        // increment below restarts it at 1.
        if (prefs.contains(imagePath)) {
            try {
                JSONObject jsonObject = new JSONObject(prefs.getString(imagePath, null));
                usage = new ImageUsage(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (usage == null) {
            usage = new ImageUsage(imagePath);
        }

        // For example, a stored count of 3 is saved as 4, with lastUsed set to now.
        usage.incrementUsage();

        try {
            editor.putString(imagePath, usage.toJsonString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored image paths that still exist, sorted from most to least used.
     */
    public List<String> getRecentImagePaths()
    {
        Map<String,?> entries = prefs.getAll();
        // Keyed by path, so two records naming the same path collapse into one; only records with
        // a non-empty path that exists on disk are kept.
        Map<String,ImageUsage> map = new TreeMap<>();

        for (Object value : entries.values()) {
            try {
                String json = (String) value;

                // A value that fails to parse or lacks one of the three fields throws
                // JSONException and is logged and skipped.
                ImageUsage usage = new ImageUsage(new JSONObject(json));

                if (usage.getImagePath() != null && !usage.getImagePath().isEmpty()
                        && new File(usage.getImagePath()).exists()) {
                    map.put(usage.getImagePath(), usage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // For example, counts a=5, b=2 and c=5 with c used later than a give the order c, a, b.
        map = sortByUsage(map);
        return new ArrayList<>(map.keySet());
    }

    public boolean hasEntry(String key)
    {
        return prefs.contains(key);
    }

    public void removeEntry(String key)
    {
        if (!TextUtils.isEmpty(key)) {
            editor.remove(key);
            editor.apply();
        }
    }

    private class UsageComparator implements Comparator
    {
        Map usageMap;

        public UsageComparator(Map map)
        {
            this.usageMap = map;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            // The looked-up values are ImageUsage objects, so the order comes from
            // ImageUsage.compareTo.
            Comparable c1 = (Comparable)usageMap.get(o1);
            Comparable c2 = (Comparable)usageMap.get(o2);
            System.out.println(c1 + " - " + c2);
            return c1.compareTo(c2);
        }
    }

    private class ImageUsage implements Comparable<ImageUsage>
    {
        private String imagePath;
        private Date lastUsed;
        private int timesUsed;

        public ImageUsage(String imagePath)
        {
            this.imagePath = imagePath;
            lastUsed = new Date();
            timesUsed = 0;
        }

        /**
         * getString, getLong and getInt throw JSONException when a key is missing, which both
         * callers catch.
         */
        public ImageUsage(JSONObject jsonObject) throws JSONException
        {
            imagePath = jsonObject.getString("imagePath");
            lastUsed = new Date(jsonObject.getLong("lastUsed"));
            timesUsed = jsonObject.getInt("timesUsed");
        }

        /**
         * Sorts in descending order: higher timesUsed first, and on a tie, the later or equal
         * lastUsed first. It never returns 0, so a TreeMap using it keeps every key even when two
         * records are identical.
         */
        @Override
        public int compareTo(ImageUsage another)
        {
            if (this.timesUsed > another.timesUsed) {
                return -1;
            }

            if (another.timesUsed > this.timesUsed) {
                return 1;
            }

            if (lastUsed.getTime() >= another.lastUsed.getTime()) {
                return -1;
            }

            return 1;
        }

        public String getImagePath()
        {
            return imagePath;
        }

        public void incrementUsage()
        {
            timesUsed++;
            lastUsed = new Date();
        }

        public String toJsonString() throws JSONException
        {
            JSONObject jo = new JSONObject();
            jo.put("imagePath", imagePath);
            jo.put("lastUsed", lastUsed.getTime());
            jo.put("timesUsed", timesUsed);
            return jo.toString();
        }
    }
}
