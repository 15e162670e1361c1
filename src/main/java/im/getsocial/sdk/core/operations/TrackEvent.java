/*
 * Sends an analytics event body as a WAMP CREATE on "analytics", tagged with the session user's
 * guid and the IDFA. If no user is in session, or if the request fails, the operation goes on the
 * shared queue instead of failing. While it is queued, serialize and deserialize carry requestBody
 * as JSON text.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.SystemInfo;

public class TrackEvent extends QueueableOperation
{
    private static final String TAG = TrackEvent.class.getName();
    /**
     * Has to be set before execute() or serialize(), since both use it directly; execute() adds
     * fields to it in place.
     */
    public JsonObject requestBody;

    @Override
    public int getOperationType()
    {
        return TRACK_EVENT;
    }

    @Override
    public String serialize() throws SerialisingException
    {
        return requestBody.toString();
    }

    @Override
    public void deserialize(String serializedData) throws ParsingException
    {
        requestBody = GsonHelper.parse(serializedData).getAsJsonObject();
    }

    @Override
    public void execute()
    {
        if (Session.getInstance().has(Session.Entity.Type.USER))
        {
            GetSocialCommunication communication = new GetSocialCommunication("analytics");
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.CREATE);
            // addProperty replaces earlier values, so a re-run after queuing refreshes distinct_id
            // and idfa instead of duplicating them.
            requestBody.addProperty("distinct_id", Session.getInstance().get(Session.Entity.Type.USER).getGuid());
            requestBody.addProperty("idfa", SystemInfo.getIdfa());
            communication.setRequestBody(requestBody.toString());
            communication.setObserver(new CommunicationObserver(false)
            {
                @Override
                protected void onComplete(Communication communication)
                {
                    // Any completed response counts as success, whatever its status code.
                    callObserversOnSuccess();
                }

                @Override
                protected void onFailure(Communication communication)
                {
                    // A failed send re-queues this same instance, with the fields already added to
                    // requestBody.
                    TrackEvent.this.queue();
                }
            });
            runOnMain(communication);
        }
        else
        {
            queue();
        }
    }
}
