package app.image.task;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveBitmapTaskTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

    private static String format(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), 1, 3, "US-ASCII");
    }

    @Test
    public void savesPngIntoTheGallery() throws Exception {
        File file = new File(context.getCacheDir(), "gallery.png");
        MediaProvider.register(file);
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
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
}
