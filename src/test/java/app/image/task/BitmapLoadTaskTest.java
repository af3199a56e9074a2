/*
 * Drives BitmapLoadTask through its callback for a local JPEG, for a PNG served over HTTP by the
 * JDK's HttpServer on a free loopback port, and for two locations that fail. load blocks the test
 * with idleUntil until either callback sets done. The asserts then read the bitmap or error that
 * the callback left in the fields. Only the URL test sets server, and stopServer shuts it after
 * each test.
 */
package app.image.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.sun.net.httpserver.HttpServer;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.testing.MediaProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.callback.ConfigCallback;
import app.error.ConfigError;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoadTaskTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Bitmap result;
    private ConfigError error;
    private boolean done;

    private void load(String location) {
        // Reset on every call, so a second load in the same test waits for its own callback
        // instead of passing at once on the flag from the first.
        done = false;
        new BitmapLoadTask(location, new ConfigCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap data) {
                result = data;
                done = true;
            }

            @Override
            public void onError(ConfigError e) {
                error = e;
                done = true;
            }
        }).execute();
        idleUntil(() -> done);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void localFileIsSampledAndTurnedByItsExif() throws Exception {
        // A 2000x1200 JPEG tagged as rotated 90 degrees comes back 600x1000. Each side is halved
        // by sampling (2000 to 1000, 1200 to 600) and the two are swapped by the turn.
        File jpeg = MediaProvider.jpeg(new File(context.getCacheDir(), "a.jpg"), 2000, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        load(jpeg.getPath());
        assertEquals(600, result.getWidth());
        assertEquals(1000, result.getHeight());
    }

    @Test
    public void urlIsFetchedAndDecoded() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 makes the OS pick a free port, which is read back through getAddress().getPort()
        // to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        load("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png");
        assertEquals(300, result.getWidth());
        assertEquals(200, result.getHeight());
    }

    @Test
    public void failuresReachOnError() {
        load(new File(context.getCacheDir(), "missing.jpg").getPath());
        assertNotNull(error);
        // Cleared so the next assert proves the URL failure set a new error, not the file
        // failure's leftover one.
        error = null;
        // Nothing is expected to listen on port 1, so the connection fails and the URL branch must
        // reach onError too.
        load("http://127.0.0.1:1/a.png");
        assertNotNull(error);
    }
}
