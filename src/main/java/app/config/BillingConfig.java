package app.config;

/**
 * The store's public key for checking purchase signatures. None is made here: the build ships
 * without one.
 */
public class BillingConfig {
    public static final String PUBLIC_KEY = "";
}
