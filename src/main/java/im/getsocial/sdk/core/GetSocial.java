/*
 * Holds the process-wide SDK state: the application context, the app key and whether
 * authentication has succeeded. init sets up the response cache and the operation queue, and
 * starts loading the advertising id. It then executes an AuthenticateWAMP operation whose observer
 * sets the initialized flag and forwards the outcome to the caller's observer. onInvalidSession
 * clears the flag, so init must run again. User text can also be routed through an optional app
 * listener before it is posted.
 */
package im.getsocial.sdk.core;

import android.content.Context;

import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.Queue;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;
import im.getsocial.sdk.core.util.Log;

/**
 * The library's entry: init it once, then run operations through OperationHandler.
 */
public class GetSocial {

    private static final String TAG = "GetSocial";

    /**
     * The backend's base URL, the prefix of every request URL and cache key. By default the
     * stand-in backend on this machine.
     */
    public static String API = "http://127.0.0.1:8765/";

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static GetSocial instance;
    private Context context;
    private String appKey;
    /**
     * Volatile because it is written from the authentication callback's thread and read from any
     * thread.
     */
    private volatile boolean initialized;
    private OnUserGeneratedContentListener onUserGeneratedContentListener;

    public enum ContentSource {
        ACTIVITY,
        COMMENT
    }

    /**
     * Sees text before it is posted: returns the text to post, or null to reject it.
     */
    public interface OnUserGeneratedContentListener {
        String onUserGeneratedContent(ContentSource source, String content);
    }

    public static synchronized GetSocial getInstance() {
        if (instance == null) {
            instance = new GetSocial();
        }
        return instance;
    }

    public void init(Context context, String appKey, final OperationObserver observer) {
        // Keeps the application context so the singleton holds no Activity; a null context throws
        // here before anything is set up.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        // Cache and Queue are ready before authentication starts; Queue.getInstance returns null
        // until this line runs.
        Cache.init(this.context);
        Queue.init(this.context);
        AdvertisingIdClient.load(this.context);

        AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
        // Built with false so it runs on whatever thread ends the operation; the caller's observer
        // then applies its own thread choice.
        authenticateWAMP.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Only success sets the flag, so a failed init leaves the earlier value in place.
                initialized = true;
                Log.i(TAG, "Initialised");
                if (observer != null) {
                    observer.callOnSuccess(operation);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.w("Initialisation failed");
                if (observer != null) {
                    observer.callOnFailure(operation);
                }
            }
        });
        // OperationHandler runs the operation's execute directly on this thread.
        OperationHandler.getInstance().execute(authenticateWAMP);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setOnUserGeneratedContentListener(OnUserGeneratedContentListener listener) {
        onUserGeneratedContentListener = listener;
    }

    /**
     * What the app's listener returns (null when it rejects the text), or the text unchanged
     * when no listener is set.
     */
    public String onUserGeneratedContentIntent(ContentSource source, String content) {
        // Reads the field once into a local so a listener set to null between the check and the
        // call cannot cause a NullPointerException.
        OnUserGeneratedContentListener listener = onUserGeneratedContentListener;
        return listener == null ? content : listener.onUserGeneratedContent(source, content);
    }

    /**
     * Requests fail from now on, until init runs again.
     */
    public void onInvalidSession() {
        initialized = false;
        Log.w("The session is invalid; init must run again");
    }
}
