/*
 * Holds operations that can be stored and retried later. Each subclass reports a type code and
 * converts itself to and from a string. queue() hands the instance to the shared Queue and then
 * tells the queueable observer; TrackEvent, for example, queues itself when no user is in session
 * or its request fails.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;

public abstract class QueueableOperation extends OperationBase
{
    /**
     * Type codes returned by getOperationType; TrackEvent returns TRACK_EVENT.
     */
    public final static int AWARD_ACHIEVEMENT = 2;
    public final static int SUBMIT_SCORE = 3;
    public final static int SAVE = 4;
    public final static int UPLOAD_AVATAR = 6;
    public final static int PUSH_NOTIFICATIONS = 7;
    public final static int TRACK_INVITES_SENT = 8;
    public final static int TRACK_INVITES_RECEIVED = 9;
    public final static int TRACK_INSTALL = 10;
    public final static int TRACK_EVENT = 11;
    public final static int REFERRAL_DATA_URL_UPDATE = 12;


    /**
     * Marked transient, so Java serialization leaves the observer out.
     */
    protected transient QueueableOperationObserver observer;

    @Override
    public void setObserver(final OperationObserver observer) throws ClassCastException
    {
        // Any observer that is not a QueueableOperationObserver makes this cast throw
        // ClassCastException.
        this.observer = (QueueableOperationObserver) observer;
    }

    @Override
    protected QueueableOperationObserver getObserver()
    {
        return this.observer;
    }


    public abstract int getOperationType();

    public abstract String serialize() throws SerialisingException;

    public abstract void deserialize(final String data) throws ParsingException;

    protected void queue()
    {
        Queue queue = Queue.getInstance();
        // With no Queue instance the call does nothing, and the observer is not told.
        if(queue == null)
        {
            return;
        }
        queue.queue(this);

        if(this.observer != null)
        {
            this.observer.callOnQueue(this);
        }
    }
}
