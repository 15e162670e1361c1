/*
 * Fetches one page of activities for one of the app's groups through a WAMP READ. It parses the
 * response into the public activities factory before telling observers. The constructor fixes the
 * group and the paging anchor. execute() builds a body with the page window, the device's raw
 * time-zone offset and the current time. It requires an APP entity in the session and reports a
 * missing one to GetSocial as an invalid session.
 */
package im.getsocial.sdk.core.operations;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

public class GetDiscussions extends im.getsocial.sdk.core.operation.Operation
{
    /**
     * Page size: each request asks for 15 activities.
     */
    private static final int COUNT = 15;

    private String anchorID;
    private boolean newer;
    private int totalCount;
    private String group;

    public ResourceFactory<Activity> activities;

    public GetDiscussions(final String anchorID, final boolean newer, int totalCount, final String group)
    {
        this.anchorID = anchorID;
        this.newer = newer;
        this.totalCount = totalCount;

        // A null or blank group falls back to "recent". Any other name is URI-encoded so it can
        // sit in the path, so "my group" becomes "my%20group".
        if (group == null || group.trim().isEmpty())
        {
            this.group = "recent";
        }
        else
        {
            this.group = Uri.encode(group);
        }
    }

    @Override
    public void execute()
    {
        GetSocialCommunication communication = new GetSocialCommunication()
        {
            public String buildUri()
            {
                // The path uses the APP session entity's string form, e.g.
                // games/<app>/activities/recent.
                return "games/" + GetDiscussions.this.session.get(Session.Entity.Type.APP) + "/activities/" + GetDiscussions.this.group;
            }

            @Override
            protected void onMissingSessionRequirements(ArrayList<Session.Entity.Type> missingRequirements)
            {
                GetSocial.getInstance().onInvalidSession();
            }
        };

        communication.setWAMPRequest(true);
        communication.setSessionRequirements(new Session.Entity.Type[]{Session.Entity.Type.APP});
        communication.setOperation(GetSocialCommunication.Operation.READ);

        JsonObject jsonObject = new JsonObject();

        // Without an anchor the first page is requested as a window, {"limit":[0,15]}. With an
        // anchor the page is counted from it, so newer=true gives {"afterID":anchor,"count":15}
        // and newer=false uses beforeID.
        if (anchorID == null)
		{
			JsonArray jsonArray = new JsonArray();
			jsonArray.add(0);
			jsonArray.add(COUNT);
			jsonObject.add("limit", jsonArray);
		}
		else
		{
		    jsonObject.addProperty(newer ? "afterID" : "beforeID", anchorID);
			jsonObject.addProperty("count", COUNT);
		}

        jsonObject.addProperty("totalCount", totalCount);

        TimeZone tz = TimeZone.getDefault();
        // getRawOffset ignores daylight saving and is in milliseconds; dividing by 1000 gives
        // seconds, so UTC+2 sends 7200.
        int offsetFromGMT = tz.getRawOffset() / 1000;
        jsonObject.addProperty("offsetFromGMT", offsetFromGMT);

        // Current time in whole seconds since the epoch.
        long timestamp = System.currentTimeMillis() / 1000L;
        jsonObject.addProperty("timestamp", timestamp);

        communication.setRequestBody(jsonObject.toString());
        communication.setObserver(new CommunicationObserver(false)
        {
            @Override
            protected void onComplete(Communication communication)
            {
                try
                {
                    // activities is only filled once onSuccess is about to fire. A body that fails
                    // to parse leaves the field as it was and reports failure.
                    activities = new ResourceFactory<Activity>(Activity.class, communication.getResponseBodyAsJSONObject());
                    callObserversOnSuccess();
                }
                catch (ParsingException e)
                {
                    Log.e(getClass().getSimpleName(), e, e.getMessage());
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication)
            {
                callObserversOnFailure();
            }
        });

        runOnMain(communication);
    }
}
