/*
 * Reads an input stream fully, in chunks of 1024 units until end of stream, into a byte array or a
 * String. Neither method closes the stream; the caller keeps ownership.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class StreamUtils {

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            // Only the len bytes actually read are copied, since the last read usually fills only
            // part of the buffer.
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    public static String readString(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        Reader reader = new InputStreamReader(inputStream);

        char[] charArray = new char[1024];
        int len = 0;
        while ((len = reader.read(charArray)) != -1) {
            stringBuilder.append(charArray, 0, len);
        }

        return stringBuilder.toString();
    }
}
