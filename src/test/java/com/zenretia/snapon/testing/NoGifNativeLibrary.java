package com.zenretia.snapon.testing;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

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

    /** Resources given to the gif views are PNGs here, which the library turns down as it does on a device. */
    @Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
    public static class NoGifResources {
        @Implementation
        protected void __constructor__(AssetFileDescriptor file) throws IOException {
            throw new IOException("not a GIF");
        }
    }
}
