/*
 * Abstract callback for one WAMP call. Its package-private call methods can only be triggered from
 * this package, and they route onSuccess or onFailure through Utilities.deliver to the thread
 * chosen at construction.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;

/**
 * Hears the answer to a WAMP call, on the main thread when constructed with true, else on the
 * connection's thread.
 */
public abstract class WAMPResultListener {

    private final boolean onMainThread;

    public WAMPResultListener(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    void callOnSuccess(final JsonObject argumentsKw) {
        Utilities.deliver(onMainThread, () -> onSuccess(argumentsKw));
    }

    void callOnFailure(final String errorMessage) {
        Utilities.deliver(onMainThread, () -> onFailure(errorMessage));
    }

    public abstract void onSuccess(JsonObject argumentsKw);

    public abstract void onFailure(String errorMessage);
}
