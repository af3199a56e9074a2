package com.zenretia.snapon.testing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The gif views' native library is built for Android devices and cannot load on the JVM host, so
 * the tests skip loading it (registered in robolectric.properties). Gif decoding itself is not
 * exercised; the store's test thumbnails are PNGs.
 */
@Implements(className = "pl.droidsonroids.gif.LibraryLoader")
public class NoGifNativeLibrary {
    @Implementation
    protected static void loadLibrary() {
    }
}
