package com.parse;

/** Lets tests reset the Parse SDK between tests (Parse.destroy is package-private). */
public final class ParseTestAccess {
    public static void destroy() {
        Parse.destroy();
    }
}
