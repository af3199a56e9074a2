package config;

import app.util.Logger;

/**
 * Notes in the log that the remote config could not be fetched.
 */
public class ConfigLogger {
    public void log() {
        Logger.logWarning(ConfigLogger.class, "Config fetch failed, going on without it");
    }
}
