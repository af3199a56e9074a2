/*
 * Checks FilePathResolver turning URIs into file paths and reading an image's rotation. The test
 * registers the external storage, media and downloads document authorities as document providers,
 * so Android's document-URI check accepts URIs built for them. MediaProvider answers content
 * queries with a registered file and records the URI and selection args it was last queried with,
 * so the test can see which table and id were asked for.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.testing.MediaProvider;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilePathResolverTest extends AppTest {

    private static final String STORAGE = "com.android.externalstorage.documents";
    private static final String MEDIA = "com.android.providers.media.documents";
    private static final String DOWNLOADS = "com.android.providers.downloads.documents";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri mediaUri = Uri.parse("content://media/external/images/media/7");

    @Test
    public void urisBecomePaths() {
        MediaProvider media = MediaProvider.register(new File("/sdcard/DCIM/b.jpg"));
        // Each authority is added as a handler of DocumentsContract.PROVIDER_INTERFACE, with its
        // package name set to the authority.
        for (String authority : new String[] {STORAGE, MEDIA, DOWNLOADS}) {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = authority;
            info.providerInfo.packageName = authority;
            info.providerInfo.name = "Documents";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }
        assertEquals("/x/a.jpg", FilePathResolver.getPath(context, Uri.parse("file:///x/a.jpg")));
        // The document id "primary:DCIM/a.jpg" becomes the external storage directory plus
        // "/DCIM/a.jpg".
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg",
                FilePathResolver.getPath(context, DocumentsContract.buildDocumentUri(STORAGE, "primary:DCIM/a.jpg")));

        // A media document "image:42" is looked up in the external images table with "42" as its
        // only selection arg, and the registered file's path comes back.
        assertEquals("/sdcard/DCIM/b.jpg", FilePathResolver.getPath(context, DocumentsContract.buildDocumentUri(MEDIA, "image:42")));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.queried);
        assertArrayEquals(new String[] {"42"}, media.args);

        // A downloads document with the id "msf:12" gives null.
        assertNull(FilePathResolver.getPath(context, DocumentsContract.buildDocumentUri(DOWNLOADS, "msf:12")));
        // A plain media content URI is queried as it stands, unlike the media document above,
        // which was turned into a query on the images table.
        assertEquals("/sdcard/DCIM/b.jpg", FilePathResolver.getPath(context, mediaUri));
        assertEquals(mediaUri, media.queried);
    }

    @Test
    public void orientationComesFromExifOrTheMediaStore() throws Exception {
        File jpeg = MediaProvider.jpeg(new File(context.getCacheDir(), "a.jpg"), 20, 10, ExifInterface.ORIENTATION_ROTATE_90);
        // For a file URI the 90 comes from the JPEG's EXIF tag. For the content URI it is the 270
        // the media query returns.
        assertEquals(90, FilePathResolver.getOrientation(context, Uri.fromFile(jpeg)));
        MediaProvider.register(jpeg).orientation = 270;
        assertEquals(270, FilePathResolver.getOrientation(context, mediaUri));
    }
}
