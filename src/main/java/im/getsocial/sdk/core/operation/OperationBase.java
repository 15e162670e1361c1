/*
 * Base of every operation. Each one holds the Session singleton taken at construction and an
 * optional observer. It reports its end through callObserversOnSuccess or callObserversOnFailure,
 * which do nothing when there is no observer. execute is the entry point that OperationHandler
 * calls.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.OperationObserver;

/**
 * Base of all operations. Observers are always reached through getObserver(), which subclasses
 * may override.
 */
public abstract class OperationBase
{
    /**
     * Taken when the operation is constructed.
     */
    protected Session session = Session.getInstance();
    private OperationObserver observer;

    public void setObserver(final OperationObserver observer)
    {
        this.observer = observer;
    }

    protected OperationObserver getObserver()
    {
        return observer;
    }

    public abstract void execute();

    protected void callObserversOnSuccess()
    {
        OperationObserver observer = getObserver();
        if (observer != null)
        {
            observer.callOnSuccess(this);
        }
    }

    protected void callObserversOnFailure()
    {
        OperationObserver observer = getObserver();
        if (observer != null)
        {
            observer.callOnFailure(this);
        }
    }

    protected void runOnMain(final Runnable runnable)
    {
        // Always posts to the main looper, even when already on the main thread, so the runnable
        // runs later.
        Utilities.deliver(true, runnable);
    }
}
