/*
 * Posts an activity to "activities" via a WAMP CREATE. execute() turns the public fields into a
 * request body and runs any comment text through the app's content hook first. It reports the
 * outcome to the operation's observers, and a rejected comment ends the operation before any
 * request is sent.
 */
package im.getsocial.sdk.core.operations;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.Log;

import java.util.Arrays;
import java.util.List;

public class Discuss extends Operation
{
	public String image;
	public String buttonText;
	public String action;
	public String comment;
	public String target;
	public String tags;
	/**
	 * Set to true only when the content hook rejects the comment, which lets a caller tell that
	 * failure apart from a request failure.
	 */
	public boolean contentNotApproved = false;

	@Override
	public void execute()
	{
		try
		{
			JsonArray tagsJsonArray = new JsonArray();
			if (tags != null)
			{
				// Comma-separated tags are trimmed one by one, so "news, fun" becomes
				// ["news","fun"]; an empty middle entry, as in "a,,b", stays as an empty tag.
				List<String> tagNames = Arrays.asList(tags.split(","));
				for (String tagName : tagNames)
				{
					tagsJsonArray.add(tagName.trim());
				}
			}

			final GetSocialCommunication communication = new GetSocialCommunication("activities");
			communication.setWAMPRequest(true);
			communication.setOperation(GetSocialCommunication.Operation.CREATE);

			JsonObject jsonObject = new JsonObject();
			JsonObject properties = new JsonObject();

			if (image != null)
			{
				JsonArray imageList = new JsonArray();
				imageList.add(image);
				properties.add("image_list", imageList);
			}

			if (buttonText != null)
			{
				properties.addProperty("button_text", buttonText);
			}

			if (action != null)
			{
				properties.addProperty("action", action);
			}

			String approvedContent = null;

			if (comment != null && !comment.isEmpty())
			{
				// A comment aimed at the app's own guid counts as an activity post; any other
				// target is treated as a comment.
				GetSocial.ContentSource contentSource = TextUtils.equals(target, session.get(Session.Entity.Type.APP).getGuid()) ?
						GetSocial.ContentSource.ACTIVITY : GetSocial.ContentSource.COMMENT;
				// The hook's return value, not the original comment, becomes the posted text; a
				// null return means the content was refused.
				approvedContent = GetSocial.getInstance().onUserGeneratedContentIntent(contentSource, comment);
				if (approvedContent == null)
				{
					contentNotApproved = true;
					callObserversOnFailure();
					return;
				}
			}

			if (approvedContent != null)
			{
				properties.addProperty("text", approvedContent);
			}

			// The properties object is embedded as a JSON string rather than as a nested object.
			jsonObject.addProperty("properties", properties.toString());
			jsonObject.addProperty("owner", Session.getInstance().get(Session.Entity.Type.USER).toString());
			jsonObject.addProperty("target", target);
			jsonObject.add("tags", tagsJsonArray);

			communication.setRequestBody(jsonObject.toString());
			communication.setObserver(new CommunicationObserver(false)
			{
				@Override
				protected void onComplete(Communication communication)
				{
					// Only HTTP 200 counts as success; any other code is routed to the failure
					// path.
					if (communication.getResponseCode() == 200)
					{
						callObserversOnSuccess();
					}
					else
					{
						onFailure(communication);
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
		catch (Exception e)
		{
			// Any exception while building or sending the request is logged and reported as a
			// failure.
			Log.e(e, "");
			callObserversOnFailure();
		}
	}
}
