package com.parse;

import android.content.Context;

/** Lets tests reset the Parse SDK between tests (Parse.destroy is package-private), or cut it off from the backend. */
public final class ParseTestAccess {
    public static void destroy() {
        Parse.destroy();
    }

    /** Points the SDK at a closed local port and retries at once, so every request fails quickly, as offline. */
    public static void offline(Context context) {
        Parse.destroy();
        ParseRequest.setDefaultInitialRetryDelay(1);
        Parse.initialize(new Parse.Configuration.Builder(context).server("http://127.0.0.1:9/parse/").applicationId("offline").enableLocalDataStore().build());
    }
}
