package app.error;

/**
 * Failure of a background task; getMessage() tells what went wrong.
 */
public class ConfigError extends Exception {
    public ConfigError(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
