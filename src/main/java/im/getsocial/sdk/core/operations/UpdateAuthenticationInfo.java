/*
 * Adds, updates or removes a login provider for the user in session, and switches the session to
 * another user when the server answers with one. execute() sends a WAMP UPDATE, or a DELETE when
 * there is no info, to sessions/<guid>/providers/<provider>. The reply is checked for a different
 * user guid. A conflict is either settled by the AddUserIdentityObserver or taken as remote.
 * updateUser then caches the reply; for a changed user it stores that user in the session and
 * reconnects WAMP, whose authentication result becomes this operation's result.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.util.Map;

public class UpdateAuthenticationInfo extends Operation
{
	private String provider;
	private Map<String, String> info;
	private AddUserIdentityObserver addUserIdentityObserver;
	/**
	 * Set on each accepted-reply path before the user update or the success call, so observers can
	 * read how the add ended.
	 */
	private AddUserIdentityObserver.AddIdentityResult addIdentityResult;
	private String errorMessage;
	/**
	 * Stays 0 when failure is reported without a code, such as when no user is in session; -1
	 * marks a local parsing failure.
	 */
	private int errorCode;

	/**
	 * Provider-only form: info stays null, so execute() deletes this provider. The name is
	 * lower-cased here but not in the identity form.
	 */
	public UpdateAuthenticationInfo(final String provider)
	{
		super();
		this.provider = provider.toLowerCase();
		this.info = null;
	}

	/**
	 * Identity form: provider and info are taken as given and lead to an update.
	 */
	public UpdateAuthenticationInfo(final UserIdentity identity)
	{
		super();
		this.provider = identity.getProvider();
		this.info = identity.getInfo();
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public AddUserIdentityObserver.AddIdentityResult getAddIdentityResult()
	{
		return addIdentityResult;
	}

	public void setAddUserIdentityObserver(AddUserIdentityObserver addUserIdentityObserver)
	{
		this.addUserIdentityObserver = addUserIdentityObserver;
	}

	public AddUserIdentityObserver getAddUserIdentityObserver()
	{
		return this.addUserIdentityObserver;
	}

	@Override
	public OperationObserver getObserver() {
		// Made public here; it returns the same observer as the base class.
		return super.getObserver();
	}

	/**
	 * Copies info into a JSON object; null info gives an empty object.
	 */
	private JsonObject getJSONFromInfo()
	{
		JsonObject infoJsonObject = new JsonObject();
		if (info != null)
		{
			for (Map.Entry<String, String> entry: info.entrySet())
			{
				infoJsonObject.addProperty(entry.getKey(), entry.getValue());
			}
		}
		return infoJsonObject;
	}

	@Override
	public void execute()
	{
		if (session.isUserInSession())
		{
			final GetSocialCommunication communication = new GetSocialCommunication("sessions/" + session.get(Session.Entity.Type.USER).getGuid() + "/providers/" + this.provider);
			communication.setWAMPRequest(true);
			JsonObject infoJsonObject = getJSONFromInfo();
			final JsonObject jsonObject = new JsonObject();

			// No info means removing the provider, which is sent with "info": null.
			if (info == null)
			{
				communication.setOperation(GetSocialCommunication.Operation.DELETE);
				jsonObject.add("info", JsonNull.INSTANCE);
			}
			else
			{
				communication.setOperation(GetSocialCommunication.Operation.UPDATE);

				InternalUser userInSession = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();

				// A missing avatar or display name is filled from the current user and flagged
				// with update_avatar or update_display_name set to false. For example, info
				// holding only a token sends the user's own avatar and name with both flags false.
				// A missing user_id becomes the user's guid without any flag.
				if (infoJsonObject.get("avatar") == null)
				{
					infoJsonObject.addProperty("avatar", userInSession.getAvatarUrl());
					jsonObject.addProperty("update_avatar", false);
				}
				if (infoJsonObject.get("display_name") == null)
				{
					infoJsonObject.addProperty("display_name", userInSession.getDisplayName());
					jsonObject.addProperty("update_display_name", false);
				}
				if (infoJsonObject.get("user_id") == null)
				{
					infoJsonObject.addProperty("user_id", userInSession.getGuid());
				}
				jsonObject.add("info", infoJsonObject);
			}
			jsonObject.addProperty("entity", "user");
			communication.setRequestBody(jsonObject.toString());
			communication.setObserver(new CommunicationObserver(false)
			{
				@Override
				protected void onComplete(Communication communication)
				{
					int apiResponseCode = ((GetSocialCommunication) communication).getApiResponseCode();

					// 200, 201 and 204 all count as accepted; any other code fails with the
					// server's error message and code.
					if (apiResponseCode == 200
						|| apiResponseCode == 201
						|| apiResponseCode == 204)
					{
						try
						{
							final JsonObject response = communication.getResponseBodyAsJSONObject();
							boolean isDiffUser = isUserChanged(response);
							// A reply naming a different user guid is treated as a conflict.
							if (isDiffUser)
							{
								// With a conflict observer the choice is handed to it. REMOTE
								// switches to the remote user; any other strategy keeps the
								// current user and reports success without touching the session.
								if (addUserIdentityObserver != null)
								{
									InternalUser remoteUser = new ResourceFactory<InternalUser>(InternalUser.class, response).get(0);
									InternalUser currentUser = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
									addUserIdentityObserver.onConflict(new User(currentUser),
												new User(remoteUser),
												new AddUserIdentityObserver.UserIdentityResolver()
												{
													@Override
													public void resolve(AddUserIdentityObserver.AddIdentityConflictResolutionStrategy
													                            resolutionStrategy)
													{
														if (resolutionStrategy == AddUserIdentityObserver.AddIdentityConflictResolutionStrategy.REMOTE)
														{
															addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE;
															updateUser(response);
														}
														else
														{
															addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_CURRENT;
															callObserversOnSuccess();
														}
													}
												});
								}
								else
								{
									// Without an observer the remote user wins.
									addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE;
									updateUser(response);
								}
							}
							else
							{
								addIdentityResult = AddUserIdentityObserver.AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY;
								updateUser(response);
							}
						}
						catch (ParsingException | ClassCastException | NullPointerException e)
						{
							e.printStackTrace();
							// Local parsing, casting or null errors fail with code -1.
							callObserversOnFailure(e.getMessage(), -1);
						}
					}
					else
					{
						callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(),
								((GetSocialCommunication) communication).getErrorCode());
					}
				}

				@Override
				protected void onFailure(Communication communication)
				{
					callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(),
							((GetSocialCommunication) communication).getErrorCode());
				}
			});
			runOnMain(communication);
		}
		else
		{
			callObserversOnFailure();
		}
	}

	/**
	 * Stores the message and code before notifying, so observers reading getErrorMessage and
	 * getErrorCode see them.
	 */
	private void callObserversOnFailure(String errorMessage, int errorCode)
	{
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
		this.callObserversOnFailure();
	}

	private boolean isUserChanged(JsonObject responseJson)
	{
		// Returns false when the reply is null, has no data, or lacks a readable
		// data.user.data.guid; only a readable guid that differs from the session's returns true.
		boolean isUserChanged = false;

		if (responseJson != null && responseJson.has("data"))
		{
			try
			{
				String currentGuid = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
				String responseGuid = responseJson.getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("data").get("guid").getAsString();

				if (!responseGuid.equals(currentGuid))
				{
					isUserChanged = true;
				}
			}
			catch (ClassCastException | NullPointerException e)
			{
				Log.w("Failed to parse response: " + responseJson);
			}
		}
		return isUserChanged;
	}

	private void updateUser(JsonObject responseJson)
	{
		try
		{
			JsonObject userData = responseJson.getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("data");
			String guid = userData.get("guid").getAsString();
			// Adds the users/<guid>/for_session uri to the reply and caches the whole reply under
			// the API base plus that uri, before building the InternalUser from it.
			responseJson.addProperty("uri", "users/" + guid + "/for_session");

			Cache.getInstance().cache(GetSocial.API + responseJson.get("uri").getAsString(), null, responseJson.toString().getBytes());

			InternalUser user = new ResourceFactory<InternalUser>(InternalUser.class, responseJson).get(0);

			// This check runs again before the session is changed, so it still compares against
			// the previous user.
			if (isUserChanged(responseJson))
			{
				// The stored credential is the SHA-1 of the salt followed by the password from the
				// reply.
				Session.getInstance().put(Session.Entity.Type.USER,
						guid,
						Utilities.sha1(userData.get("salt").getAsString() + userData.get("password").getAsString()),
						user);

				// The session already holds the new user when the old WAMP connection is dropped
				// and AuthenticateWAMP starts. The success or failure of that authentication
				// decides this operation's outcome.
				GSWAMPClient.getInstance().disconnect();
				AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
				authenticateWAMP.setObserver(new OperationObserver(false)
				{
					@Override
					protected void onSuccess(OperationBase operation)
					{
						callObserversOnSuccess();
					}

					@Override
					protected void onFailure(OperationBase operation)
					{
						// Failure keeps any stored error message and uses code -1.
						callObserversOnFailure(errorMessage, -1);
					}
				});
				OperationHandler.getInstance().execute(authenticateWAMP);
			}
			else
			{
				callObserversOnSuccess();
			}
		}
		catch (ParsingException e)
		{
			// A reply that ResourceFactory cannot parse fails with code -1.
			callObserversOnFailure(errorMessage, -1);
		}
	}
}
