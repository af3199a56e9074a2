/*
 * A content provider for the "media" authority that tests register through Robolectric, then point
 * at a file and an orientation. App code that inserts into it or queries it gets back those two
 * values. Each query also records its Uri and selection arguments so the test can check what was
 * asked for. jpeg builds the image file such a test hands to register.
 */
package com.zenretia.snapon.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The media store ("media") for tests: an insert answers row 1, and every row's _data is
 * {@link #file} and its orientation {@link #orientation}; the last query's Uri and arguments stay.
 */
public class MediaProvider extends ContentProvider {
    /**
     * Set by register. Each query whose first projected column is _data answers this file's path,
     * so it must not be null by then.
     */
    public File file;
    /**
     * Stays 0 until a test sets it. Any query not asking for _data answers it.
     */
    public int orientation;
    /**
     * Overwritten by every query; null before the first one.
     */
    public Uri queried;
    public String[] args;

    public static MediaProvider register(File file) {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        media.file = file;
        return media;
    }

    /** Writes a JPEG of the given size whose EXIF orientation tag is the given one. */
    public static File jpeg(File file, int width, int height, int exifOrientation) throws IOException {
        // Closing the stream first finishes the JPEG on disk before ExifInterface reopens the file
        // to rewrite its tags.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * True tells the framework that the provider started.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, "1");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        queried = uri;
        args = selectionArgs;
        MatrixCursor cursor = new MatrixCursor(projection);
        // The row holds a single value, so the projection must name exactly one column.
        // MatrixCursor rejects a row whose length differs from its column count, and an empty
        // projection fails at projection[0].
        cursor.addRow(new Object[] {"_data".equals(projection[0]) ? file.getPath() : orientation});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Delete and update touch nothing and report zero rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
