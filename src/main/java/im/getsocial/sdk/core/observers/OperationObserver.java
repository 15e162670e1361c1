/*
 * Abstract callback for the end of an operation. The public call methods wrap the protected
 * handlers in Utilities.deliver, so the constructor flag decides the thread; with false, the
 * handler runs before the call method returns.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.operation.OperationBase;

/**
 * Hears how an operation ended, on the main thread when constructed with true, else on the
 * calling thread.
 */
public abstract class OperationObserver {

    /**
     * Protected so subclasses can deliver their own extra callbacks with the same thread choice.
     */
    protected final boolean onMainThread;

    public OperationObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    public void callOnSuccess(final OperationBase operation) {
        Utilities.deliver(onMainThread, () -> onSuccess(operation));
    }

    public void callOnFailure(final OperationBase operation) {
        Utilities.deliver(onMainThread, () -> onFailure(operation));
    }

    protected abstract void onSuccess(OperationBase operation);

    protected abstract void onFailure(OperationBase operation);
}
