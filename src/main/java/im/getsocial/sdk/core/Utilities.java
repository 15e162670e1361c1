/*
 * Static helpers for writing and reading whole streams, hashing strings into hex keys, and
 * choosing the thread a callback runs on.
 */
package im.getsocial.sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {

    /**
     * Writes string.getBytes(), the same bytes whose count Communication gives as fixed length.
     */
    public static void writeStream(OutputStream stream, String string, int bufferSize) throws IOException {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] bytes = string.getBytes();
        // Writes in chunks of at most bufferSize: 10 bytes with a size of 4 go out as 4, 4 and 2.
        // bufferSize must be above zero, since zero never advances the offset.
        for (int offset = 0; offset < bytes.length; offset += bufferSize) {
            stream.write(bytes, offset, Math.min(bufferSize, bytes.length - offset));
        }
        stream.flush();
        // Closes the stream, so callers must not write to it afterwards.
        stream.close();
    }

    public static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        // read returns -1 at end of stream; each chunk of up to 8 KiB is appended in order.
        for (int read; (read = stream.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        stream.close();
        return bytes.toByteArray();
    }

    /**
     * Lower-case hex of the SHA-1 of the string's UTF-8 bytes.
     */
    public static String sha1(String string) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(string.getBytes("UTF-8"))) {
                // %02x prints each byte as two unsigned hex digits, so the 20-byte digest becomes
                // 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Java platforms must provide both SHA-1 and UTF-8, so this wrap covers a case that
            // should not arise.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the runnable here, or posts it to the main looper when onMainThread is set.
     */
    public static void deliver(boolean onMainThread, Runnable runnable) {
        if (onMainThread) {
            // A new main-looper Handler posts the runnable, so it runs later and the caller
            // continues first.
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            // Runs synchronously on the current thread before deliver returns.
            runnable.run();
        }
    }
}
