/*
 * Adds an onQueue callback, delivered with the same thread choice as success and failure through
 * the inherited flag; subclasses must implement all three handlers.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.operation.QueueableOperation;

/**
 * Also hears when a queueable operation was stored for a later attempt.
 */
public abstract class QueueableOperationObserver extends OperationObserver {

    public QueueableOperationObserver(boolean onMainThread) {
        super(onMainThread);
    }

    public void callOnQueue(final QueueableOperation operation) {
        Utilities.deliver(onMainThread, () -> onQueue(operation));
    }

    protected abstract void onQueue(QueueableOperation operation);
}
