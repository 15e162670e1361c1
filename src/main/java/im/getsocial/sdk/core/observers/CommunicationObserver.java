/*
 * Abstract callback for the end of a Communication. The public call methods wrap the protected
 * handlers in Utilities.deliver, so the constructor flag fixes the thread; with false, the handler
 * finishes before the call method returns.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;

/**
 * Hears how a Communication ended, on the main thread when constructed with true, else on the
 * calling thread.
 */
public abstract class CommunicationObserver {

    private final boolean onMainThread;

    public CommunicationObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    public void callOnComplete(final Communication communication) {
        Utilities.deliver(onMainThread, () -> onComplete(communication));
    }

    public void callOnFailure(final Communication communication) {
        Utilities.deliver(onMainThread, () -> onFailure(communication));
    }

    protected abstract void onComplete(Communication communication);

    protected abstract void onFailure(Communication communication);
}
