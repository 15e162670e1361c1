/*
 * Opens a backend session through the WAMP client's "sessions" RPC. On a reply of the expected
 * shape, it stores the app and the user in the shared Session and then notifies observers. execute
 * builds the keyword arguments from the app key. When a user is already in session, it adds that
 * user's guid and credential, so running it again authenticates the same user. The success handler
 * fills the Session before it notifies anyone, so observers and a replayed Queue only ever see a
 * filled Session.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.Queue;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

/**
 * Opens a session for the app key, as the session's user when there is one, and puts the app and
 * the user it answers into the Session. Runs before init is complete, so it calls the WAMP client
 * directly. After a success, with the SDK initialised, the Queue is replayed.
 */
public class AuthenticateWAMP extends Operation
{
    private static final String TAG = "AuthenticateWAMP";

    @Override
    public void execute()
    {
        JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("app_key", GetSocial.getInstance().getAppKey());
        // With a stored user, its guid and credential are sent so the backend answers that same
        // user; without one only the app key goes out.
        if (session.isUserInSession())
        {
            argumentsKw.addProperty("guid", session.get(Session.Entity.Type.USER).getGuid());
            argumentsKw.addProperty("credential", session.get(Session.Entity.Type.USER).getCredential());
        }
        JsonObject headers = new JsonObject();
        // The CREATE operation header travels inside the keyword arguments under "headers", not as
        // a separate RPC argument.
        headers.addProperty(GetSocialCommunication.OPERATION_HEADER, GetSocialCommunication.Operation.CREATE.name());
        argumentsKw.add("headers", headers);

        GSWAMPClient.getInstance().callRPC(GetSocial.API + "sessions", argumentsKw, new WAMPResultListener(false)
        {
            @Override
            public void onSuccess(JsonObject response)
            {
                try
                {
                    JsonObject data = response.getAsJsonObject("data");
                    JsonObject userData = data.getAsJsonObject("user").getAsJsonObject("data");
                    // The factory reads the same response's "data" object, and InternalUser.fill
                    // descends into user.data, so user and userData describe one user.
                    InternalUser user = new ResourceFactory<InternalUser>(InternalUser.class, response).get(0);
                    session.put(Session.Entity.Type.APP, data.getAsJsonObject("app").get("guid").getAsString(), GetSocial.getInstance().getAppKey(), null);
                    // The stored credential is Utilities.sha1 of salt followed by password from
                    // user.data; it is what the next execute sends as "credential".
                    session.put(Session.Entity.Type.USER,
                            user.getGuid(),
                            Utilities.sha1(userData.get("salt").getAsString() + userData.get("password").getAsString()),
                            user);
                }
                catch (Exception e)
                {
                    // Missing members, wrong types and ParsingException all end here: observers
                    // hear failure and there is no replay. The APP entry may already be stored if
                    // the USER step threw.
                    Log.e(TAG, e, "Unexpected session answer: " + response);
                    callObserversOnFailure();
                    return;
                }
                callObserversOnSuccess();
                Queue queue = Queue.getInstance();
                // Replay needs both a Queue and a completed init; when this success comes before
                // init is complete, the queue is left as it is here.
                if (queue != null && GetSocial.getInstance().isInitialized())
                {
                    queue.replay();
                }
            }

            @Override
            public void onFailure(String errorMessage)
            {
                // Transport or backend failure leaves the Session untouched.
                Log.w("Authentication failed: " + errorMessage);
                callObserversOnFailure();
            }
        });
    }
}
