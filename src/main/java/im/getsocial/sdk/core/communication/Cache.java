/*
 * Stores response bodies as files in a "responses" folder under the app's cache directory. Each
 * file name is the SHA-1 of the URL and request body, so a retrieve finds exactly what cache wrote
 * for the same pair. Before init, getFile yields null: writes do nothing and every retrieve
 * misses. Read or write failures are logged and never reach the caller.
 */
package im.getsocial.sdk.core.communication;

import android.content.Context;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Response bodies kept as files in the app's cache directory, keyed by URL and request body.
 * Before init nothing is kept and every retrieve misses.
 */
public class Cache {

    private static final String TAG = "Cache";
    /**
     * Created eagerly; its directory field stays null until init.
     */
    private static final Cache instance = new Cache();
    private File directory;

    public static class NoSuchEntryException extends Exception {
    }

    public static Cache getInstance() {
        return instance;
    }

    public static void init(Context context) {
        File directory = new File(context.getCacheDir(), "responses");
        // The result of mkdirs is not checked; if the folder cannot be made, later writes fail and
        // are logged.
        directory.mkdirs();
        instance.directory = directory;
    }

    public static boolean isInitialized() {
        return instance.directory != null;
    }

    public byte[] retrieve(Communication communication) throws NoSuchEntryException {
        // Uses the same key as cache(), so only an identical URL and request body hit.
        File file = getFile(communication.getUrl(), communication.getRequestBody());
        if (file == null || !file.isFile()) {
            throw new NoSuchEntryException();
        }
        try {
            return Utilities.readStream(new FileInputStream(file));
        } catch (IOException e) {
            Log.w(TAG, e, "Could not read " + file);
            // A read failure is reported as a miss, so callers go down the same path as for a
            // missing entry.
            throw new NoSuchEntryException();
        }
    }

    public void cache(Communication communication) {
        cache(communication.getUrl(), communication.getRequestBody(), communication.getResponseBody());
    }

    public void cache(String url, String requestBody, byte[] body) {
        File file = getFile(url, requestBody);
        // Does nothing before init or when there is no body to keep.
        if (file == null || body == null) {
            return;
        }
        // Overwrites any existing entry for the key, and try-with-resources closes the file even
        // when the write fails.
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(body);
        } catch (IOException e) {
            Log.w(TAG, e, "Could not write " + file);
        }
    }

    private File getFile(String url, String requestBody) {
        File directory = this.directory;
        // The key for URL "u" with a null body is sha1("u\n"), the same as with an empty body;
        // hashing keeps URL characters out of file names.
        return directory == null ? null : new File(directory, Utilities.sha1(url + "\n" + (requestBody == null ? "" : requestBody)));
    }
}
