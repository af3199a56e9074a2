package com.zenretia.snapon.testing;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test seeding through the REST API of the test backend in stubs/backend (master key; see its config.json). */
public final class Backend {
    public static final String URL = "http://127.0.0.1:1337/parse";
    public static final String APP_ID = "snapon-test-app";
    public static final String CLIENT_KEY = "snapon-test-client-key";
    public static final String MASTER_KEY = "snapon-test-master-key";
    private static final String[] CLASSES = {"Pack", "DownloadPackAndroid", "Receipt"};
    private static final Gson GSON = new Gson();

    private Backend() {}

    /** Deletes every row of the seeded classes and every config parameter. */
    public static void reset() {
        for (String c : CLASSES) {
            JsonObject found = call("GET", "/classes/" + c + "?limit=1000&keys=objectId", null, true);
            if (found == null) continue; // class not created yet
            for (JsonElement row : found.getAsJsonArray("results")) {
                call("DELETE", "/classes/" + c + "/" + row.getAsJsonObject().get("objectId").getAsString(), null, false);
            }
        }
        Map<String, Object> drop = new HashMap<>(); // PUT /config merges keys: delete each one
        for (String key : call("GET", "/config", null, false).getAsJsonObject("params").keySet()) {
            drop.put(key, Map.of("__op", "Delete"));
        }
        setConfig(drop);
    }

    /** Creates the classes when missing: Pack and DownloadPackAndroid publicly readable, Receipt master key only. */
    public static void ensureSchemas() {
        for (String c : CLASSES) {
            if (call("GET", "/schemas/" + c, null, true) != null) continue;
            Map<String, Object> publicRead = Map.of("*", true);
            Map<String, Object> clp = new HashMap<>();
            for (String op : new String[] {"find", "get", "count", "create", "update", "delete", "addField"}) {
                clp.put(op, c.equals("Receipt") || !(op.equals("find") || op.equals("get")) ? Map.of() : publicRead);
            }
            call("POST", "/schemas/" + c, Map.of("className", c, "classLevelPermissions", clp), false);
        }
    }

    /** Uploads a file and answers its stored name. */
    public static String uploadFile(String name, byte[] data, String contentType) {
        return send("POST", "/files/" + URLEncoder.encode(name, StandardCharsets.UTF_8), data, contentType, false)
                .get("name").getAsString();
    }

    public static Map<String, Object> fileRef(String storedName) {
        return Map.of("__type", "File", "name", storedName);
    }

    public static Map<String, Object> date(long millis) {
        return Map.of("__type", "Date", "iso", Instant.ofEpochMilli(millis).toString());
    }

    /** Creates a row and answers its objectId. */
    public static String create(String className, Map<String, Object> fields) {
        return call("POST", "/classes/" + className, fields, false).get("objectId").getAsString();
    }

    /** Sets the given config parameters (others stay); an empty map changes nothing. */
    public static void setConfig(Map<String, Object> params) {
        if (!params.isEmpty()) call("PUT", "/config", Map.of("params", params), false);
    }

    /** Stores a receipt VerifyReceipt accepts for a paid pack. */
    public static void storeReceipt(String productId, String data, String signature) {
        create("Receipt", Map.of("productID", productId, "data", data, "signature", signature));
    }

    /** A zip in memory from pairs: entry name, text content. */
    public static byte[] zip(String... namesAndContents) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    private static JsonObject call(String method, String path, Object body, boolean missingIsNull) {
        byte[] json = body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        return send(method, path, json, "application/json", missingIsNull);
    }

    /** One REST call with the master key; null for "class not found" when missingIsNull, else throws on non-2xx. */
    private static JsonObject send(String method, String path, byte[] body, String type, boolean missingIsNull) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", APP_ID);
            c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status / 100 == 2) return GSON.fromJson(text, JsonObject.class);
            JsonObject error = text.startsWith("{") ? GSON.fromJson(text, JsonObject.class) : null;
            if (missingIsNull && error != null && error.has("code") && error.get("code").getAsInt() == 103) return null;
            throw new RuntimeException(method + " " + path + " -> " + status + ": " + text);
        } catch (IOException e) {
            throw new RuntimeException(method + " " + path + ": " + e, e);
        }
    }
}
