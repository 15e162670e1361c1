/*
 * Keeps static, class-locked state: loading lets only one background thread start, ready and info
 * record the outcome, and listeners queued before that are answered once by loaded(). read() finds
 * the Play services client by reflection, so the app needs no compile-time dependency on it, and
 * any failure yields null info. A queued listener runs on the loader thread; a listener added
 * after loading runs on the caller's thread.
 */
package im.getsocial.sdk.core.gms;

import android.content.Context;

import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the advertising id once, off the main thread, from Google Play services when the app has
 * them (reached by reflection); without them the id is null.
 */
public class AdvertisingIdClient {

    private static final String TAG = "AdvertisingIdClient";
    private static final String GMS_CLIENT_CLASS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * Set once and never cleared, so every later load call returns at once, even after a failed
     * read.
     */
    private static boolean loading;
    private static boolean ready;
    private static Info info;
    private static final List<OnReadyListener> listeners = new ArrayList<OnReadyListener>();

    public interface OnReadyListener {
        void onReady(Info info);
    }

    public static class Info {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static synchronized void load(final Context context) {
        if (loading) {
            return;
        }
        loading = true;
        // The reflective call can block, so it runs on its own thread named after TAG.
        new Thread(() -> loaded(read(context)), TAG).start();
    }

    private static Info read(Context context) {
        try {
            // getAdvertisingIdInfo is static, hence the null target in invoke.
            Object gmsInfo = Class.forName(GMS_CLIENT_CLASS_NAME).getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Class<?> infoClass = gmsInfo.getClass();
            return new Info((String) infoClass.getMethod("getId").invoke(gmsInfo),
                    (boolean) infoClass.getMethod("isLimitAdTrackingEnabled").invoke(gmsInfo));
        } catch (Exception e) {
            Log.d(TAG, "No advertising id: " + e);
            return null;
        }
    }

    private static void loaded(Info loadedInfo) {
        List<OnReadyListener> waiting;
        synchronized (AdvertisingIdClient.class) {
            info = loadedInfo;
            ready = true;
            // Copies and clears the listeners under the lock, then calls them outside it, so a
            // listener may call back into this class.
            waiting = new ArrayList<OnReadyListener>(listeners);
            listeners.clear();
        }
        for (OnReadyListener listener : waiting) {
            // loadedInfo may be null when there is no id.
            listener.onReady(loadedInfo);
        }
    }

    /**
     * The loaded info, or null while loading or when there is no id.
     */
    public static synchronized Info getInfo() {
        return info;
    }

    /**
     * Answers at once once loaded, else when loading ends.
     */
    public static void callWhenReady(OnReadyListener listener) {
        synchronized (AdvertisingIdClient.class) {
            // Checks and adds under the same lock that loaded() uses, so no listener can slip in
            // between ready being set and the list being drained.
            if (!ready) {
                listeners.add(listener);
                return;
            }
        }
        // info no longer changes once ready is set, because loaded() runs only once.
        listener.onReady(info);
    }
}
