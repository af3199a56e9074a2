/*
 * Checks ResponseBody's two factories. From a byte array, the type, length and stream all come
 * from the array. From a source, the type and length are reported exactly as passed, and closing
 * the body closes the source.
 */
package app.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zenretia.snapon.testing.AppTest;

import org.junit.Test;

import okhttp3.MediaType;
import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class ResponseBodyTest extends AppTest {

    private static final MediaType PNG = MediaType.parse("image/png");

    @Test
    public void bytesAreReportedAndRead() throws Exception {
        ResponseBody body = ResponseBody.create(PNG, new byte[] {1, 2, 3});
        assertSame(PNG, body.contentType());
        assertEquals(3, body.contentLength());
        byte[] read = new byte[4];
        // Reading into a 4-byte buffer returns 3 and leaves the last byte 0, so the stream ends
        // where the array does.
        assertEquals(3, body.byteStream().read(read));
        assertArrayEquals(new byte[] {1, 2, 3, 0}, read);
    }

    @Test
    public void sourceIsReportedAsGivenAndClosedWithTheBody() {
        BufferedSource source = Okio.buffer((Source) new Buffer().writeUtf8("abc"));
        // A length of 99 for a 3-byte source shows the length is reported as given, not measured.
        // The null type is reported as null.
        ResponseBody body = ResponseBody.create(null, 99, source);
        assertNull(body.contentType());
        assertEquals(99, body.contentLength());
        body.close();
        assertFalse(source.isOpen());
    }

    @Test(expected = NullPointerException.class)
    public void nullSourceIsRefused() {
        // A null source fails at once with NullPointerException, not later on the first read.
        ResponseBody.create(PNG, 3, null);
    }
}
