/*
 * Resolves content, document and file Uris to filesystem paths, and reads image orientation in
 * degrees. getPath first checks document Uris by provider authority: external storage, downloads
 * and media. It then checks plain content and file schemes, reading MediaStore's DATA column
 * through getDataColumn. Google Drive document Uris that reach the end of getPath are copied into
 * a "gdrive" directory on external storage, and the copy's path is returned. The orientation
 * helpers read either the EXIF orientation tag or the MediaStore orientation column, and map the
 * result to 0, 90, 180 or 270.
 */
package app.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePathResolver {

    /**
     * Treats the Uri's path as a file path, so it only gives a meaningful result for file Uris.
     */
    private static int getOrientationFromUri(Uri uri) {
        String path = uri.getPath();
        return getOrientationFromPath(path);
    }

    private static ContentResolver getContentResolver(Context context) {
        return context.getContentResolver();
    }

    /**
     * A null cursor, no row, or a RuntimeException all give 0. MediaStore already stores degrees,
     * so no mapping is applied.
     */
    private static int getOrientationFromMediaStore(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver(context).query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when there is no cursor or no row. If the
     * provider lacks that column, getColumnIndexOrThrow throws IllegalArgumentException, which
     * propagates; finally only closes the cursor.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * The file name comes from the provider's DISPLAY_NAME column, and the image data from
     * openInputStream.
     */
    private static String copyGoogleDriveFile(Context context, Uri uriPhoto) {
        Cursor c = getContentResolver(context).query(uriPhoto, null, null, null, null);
        String displayName = "";
        if (c != null) {
            int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            c.moveToFirst();
            displayName = c.getString(nameIndex);
            c.close();
        }
        InputStream inputStream;
        File copy;
        try {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/gdrive/");
            copy = new File(Environment.getExternalStorageDirectory() + "/gdrive/" + displayName);
            // The name is provider-supplied, so a name such as "../x.png" would resolve outside
            // the gdrive directory; such a copy is refused with null.
            if (!isInsideDirectory(mediaStorageDir, copy)) {
                return null;
            }
            // The stream is opened before mkdirs, so a FileNotFoundException returns null before
            // any directory is created.
            inputStream = getContentResolver(context).openInputStream(uriPhoto);
            if (!mediaStorageDir.exists())
                mediaStorageDir.mkdirs();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Try-with-resources on the existing variable closes both the input and output streams.
        try (inputStream; OutputStream outputStream = new FileOutputStream(copy)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // The image is re-encoded as PNG, which is lossless, so the quality value 85 is
            // ignored. If decodeStream returns null, this call throws and the catch leads to null.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
            outputStream.flush();
            return copy.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symlinks, and the trailing separator stops
            // "/gdrive2/x" from matching "/gdrive". For example, "/sdcard/gdrive/../a.png" becomes
            // "/sdcard/a.png", which gives false. An IOException also gives false.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressLint("NewApi")
    public static String getPath(final Context context, final Uri uri) {

        if (context != null && uri != null) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (FilePathResolver.isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // A document id such as "primary:DCIM/a.jpg" maps to "<external
                    // storage>/DCIM/a.jpg". Non-primary volumes fall through.
                    final String[] split = docId.split(":");
                    String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }

                } else if (FilePathResolver.isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // Only a numeric document id is looked up; any other, such as "msf:12", gives
                    // null.
                    if (!TextUtils.isDigitsOnly(id)) return null;
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return getDataColumn(context, contentUri, null, null);
                } else if (FilePathResolver.isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // A document id such as "image:42" selects the Images table and queries it
                    // with _id = 42.
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    Uri contentUri = null;
                    switch (type) {
                        case "audio":
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "image":
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "video":
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                    }

                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[]{split[1]};

                    return getDataColumn(context, contentUri, selection, selectionArgs);
                }
            }
            // MediaStore (and general)
            else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // Other content Uris are queried directly for their DATA column.
                return getDataColumn(context, uri, null, null);
            }
            // File
            else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }

        // Reached only when no branch above returned a value, for example a document Uri from a
        // provider not listed above.
        if (uri != null && uri.toString().startsWith("content://com.google.android.apps.docs.storage/document/")) {
            return copyGoogleDriveFile(context, uri);
        }

        return null;
    }

    public static int getOrientation(Context context, Uri uri) {
        // Content-scheme Uris use the MediaStore column; every other Uri is read as a file path
        // through EXIF.
        return isContentUri(uri) ? getOrientationFromMediaStore(context, uri) : getOrientationFromUri(uri);
    }

    /**
     * The ExifInterface constructor that takes a FileDescriptor needs API 24 (N). An IOException
     * gives 0.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static int getOrientationFromDescriptor(FileDescriptor fileDescriptor) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(fileDescriptor);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            orientation = orientationToDegrees(exifOrientation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    public static int getOrientationFromPath(String path) {
        // An unreadable file, or an IOException, gives 0.
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            orientation = orientationToDegrees(exifOrientation);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    private static int orientationToDegrees(int exifOrientation) {
        // Only the three pure rotations map to degrees; normal, flipped and transposed values all
        // give 0.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;

            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;

            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;

            default:
                return 0;
        }
    }

    private static boolean isContentUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isLocalFile(String uri) {
        // Any non-empty string not starting with "http" counts as local; "https" URLs are excluded
        // as well.
        return !TextUtils.isEmpty(uri) && !uri.startsWith("http");
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
