/*
 * Caches server data for the app behind one shared instance: two query result lists held in memory
 * with the time they were fetched, and a ParseConfig kept as Gson JSON in a file under the app's
 * external files directory. getInstance makes sure that file exists, possibly empty. getConfig
 * reads the file on every call, prefers a saved copy with a positive timestamp, and fetches from
 * the server only when there is none or it is stale, writing the result back. getConfigFile
 * returns the same static copy without going to the server.
 */
package app.store;

import android.util.Log;

import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.model.ParseConfigFile;
import com.google.gson.Gson;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.List;

public class ConfigCache {

    private static final String configPath = Snapon.getInstance().getExternalFilesDir(null) + "/SNConfig.cfg";

    /**
     * Both stamps start at construction time, but the null checks on the lists still force a query
     * on the first call.
     */
    private long packsFetchedAt = Calendar.getInstance().getTimeInMillis();
    private long downloadPacksFetchedAt = Calendar.getInstance().getTimeInMillis();

    private List<ParseObject> packs;
    private List<ParseObject> downloadPacks;

    private static ConfigCache instance;

    private ConfigCache() {
    }

    public static ConfigCache getInstance() {
        if (instance == null) {
            instance = new ConfigCache();

            File myfile = new File(configPath);
            if (!myfile.exists()) {
                try {
                    myfile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    private String readConfigFile() {
        File file = new File(configPath);
        StringBuilder text = new StringBuilder();

        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(file));

            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            Log.e("Exception", "File read failed");
            e.printStackTrace();
        }

        return text.toString();
    }

    private static ParseConfigFile configFile;

    private void writeConfigFile(String json) {
        FileOutputStream outputStream;

        try {
            outputStream = new FileOutputStream(configPath);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(json);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed");
            e.printStackTrace();
        }

    }

    // Cached for two minutes before querying again
    public List<ParseObject> getDownloadPacks() throws ParseException {

        // Example: fetched at 0 ms, a call at 120000 returns the cached list, while one at 120001
        // queries again.
        if (downloadPacks == null || Calendar.getInstance().getTimeInMillis() - downloadPacksFetchedAt > 120000) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("DownloadPackAndroid");
            // Each query returns at most 1000 rows.
            query.setLimit(1000);

            // The stamp moves before find runs, so if find throws, an older non-null list is
            // served for another two minutes; a null list is retried on the next call.
            downloadPacksFetchedAt = Calendar.getInstance().getTimeInMillis();
            downloadPacks = query.find();
        }

        return downloadPacks;
    }

    // Cached for two minutes before querying again
    public List<ParseObject> getPacks() throws ParseException {

        if (packs == null || Calendar.getInstance().getTimeInMillis() - packsFetchedAt > 120000) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Pack");
            query.setLimit(1000);

            packsFetchedAt = Calendar.getInstance().getTimeInMillis();
            packs = query.find();
            // Pins the fetched packs to the local datastore in the background; the list is
            // returned without waiting for that.
            ParseObject.pinAllInBackground(packs);
        }

        return packs;
    }

    // The stored config is refreshed from the server when older than four hours
    public ParseConfig getConfig() {
        ParseConfig config = null;
        try {
            Gson gson = new Gson();
            String json = readConfigFile();
            ParseConfigFile savedFile = gson.fromJson(json, ParseConfigFile.class);

            // Gson yields null for the empty file getInstance creates, and a zero timestamp is
            // ignored, so only a real saved copy replaces the in-memory one.
            if (savedFile != null && savedFile.getLastUpdate() > 0) {
                configFile = savedFile;
            }

            // Example: a copy stamped at 0 is reused until the clock passes 14400000 ms.
            if (configFile == null || Calendar.getInstance().getTimeInMillis() - configFile.getLastUpdate() > 14400000) {
                config = ParseConfig.get();
                long timeMillis = Calendar.getInstance().getTimeInMillis();
                // Only configs that carry a packsOrder list are saved; otherwise configFile keeps
                // its older value.
                if (config != null && config.getList("packsOrder") != null) {
                    configFile = new ParseConfigFile(config, timeMillis);
                    File myfile = new File(configPath);
                    if (!myfile.exists()) {
                        myfile.createNewFile();
                    }
                    json = gson.toJson(configFile);
                    writeConfigFile(json);
                }
            }
            // A saved copy wins over a freshly fetched one that lacked packsOrder; the fetched one
            // is returned only when nothing was saved.
            return configFile != null ? configFile.getConfig() : config;
        } catch (ParseException | IOException e) {
            e.printStackTrace();
            // On a server or file error, falls back to whatever copy was loaded, or null.
            return configFile != null ? configFile.getConfig() : null;
        }

    }

    /**
     * Loads from disk only when nothing is held in memory and never contacts the server, so it can
     * return null before any config has been saved.
     */
    public ParseConfigFile getConfigFile() {
        if (configFile == null) {
            Gson gson = new Gson();
            String json = readConfigFile();
            ParseConfigFile savedFile = gson.fromJson(json, ParseConfigFile.class);

            if (savedFile != null && savedFile.getLastUpdate() > 0) {
                configFile = savedFile;
            }
        }
        return configFile;
    }
}
