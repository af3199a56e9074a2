/*
 * Checks where SaveBitmapTask writes a 4x3 bitmap and that the bytes are PNG. With the flag true
 * it goes through the MediaStore into a gallery row. With false it goes into the app's private
 * imageDir. The first two tests call call() directly to get the returned path. The third runs both
 * variants with execute() and a callback, to see that write failures reach onError.
 */
package app.image.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.testing.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.callback.ConfigCallback;
import app.error.ConfigError;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveBitmapTaskTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

    private static String format(String path) throws Exception {
        // Reads bytes 1 to 3 as ASCII. In a PNG these are the letters after the signature's first
        // byte, so "PNG" proves the format without decoding the image.
        return new String(Files.readAllBytes(new File(path).toPath()), 1, 3, "US-ASCII");
    }

    @Test
    public void savesPngIntoTheGallery() throws Exception {
        File file = new File(context.getCacheDir(), "gallery.png");
        MediaProvider.register(file);
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The content resolver gets an output stream for row 1 of the external images table,
        // writing into the registered file. The task's write therefore lands there, and the path
        // it returns must be that file's.
        shadowOf(context.getContentResolver()).registerOutputStream(row, new FileOutputStream(file));
        String path = new SaveBitmapTask(bitmap, true, null).call();
        assertEquals(file.getPath(), path);
        assertEquals("PNG", format(path));
    }

    @Test
    public void savesPngIntoImageDir() throws Exception {
        String path = new SaveBitmapTask(bitmap, false, null).call();
        assertEquals(context.getDir("imageDir", Context.MODE_PRIVATE), new File(path).getParentFile());
        assertEquals("PNG", format(path));
    }

    @Test
    public void failedWritesReachOnError() throws Exception {
        File dir = context.getDir("imageDir", Context.MODE_PRIVATE);
        // Replacing the imageDir directory with a plain file of the same name makes writing into
        // it fail. The same file is registered for the gallery branch as well.
        assertTrue(dir.delete() && dir.createNewFile());
        MediaProvider.register(dir);
        List<Object> got = new ArrayList<>();
        ConfigCallback<String> callback = new ConfigCallback<String>() {
            @Override
            public void onSuccess(String path) {
                got.add(path);
            }

            @Override
            public void onError(ConfigError e) {
                got.add(e);
            }
        };
        new SaveBitmapTask(bitmap, false, callback).execute();
        new SaveBitmapTask(bitmap, true, callback).execute();
        // Both tasks run asynchronously and their order is not assumed. The test waits for two
        // callbacks and then requires every one to be a ConfigError.
        idleUntil(() -> got.size() == 2);
        for (Object result : got) assertTrue(result instanceof ConfigError);
    }
}
