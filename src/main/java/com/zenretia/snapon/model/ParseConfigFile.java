package com.zenretia.snapon.model;

import com.parse.ParseConfig;

/**
 * The remote config and when it was fetched, kept as JSON between runs.
 */
public class ParseConfigFile {
    private final ParseConfig config;
    private final long lastUpdate;

    public ParseConfigFile(ParseConfig config, long lastUpdate) {
        this.config = config;
        this.lastUpdate = lastUpdate;
    }

    public ParseConfig getConfig() {
        return config;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }
}
