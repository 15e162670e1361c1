/*
 * Asks the server to create a referral link for a map of key/value data and stores the returned
 * address in url. execute() fails at once if there is no app in session. Otherwise it waits for
 * the advertising-id client to be ready and adds provider and IDFA entries to referralData. It
 * then sends the map as a WAMP CREATE on "bundles" and reads data.url from a 201 reply.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SystemInfo;

import java.util.HashMap;
import java.util.Map;

public class ReferralDataUrlCreate extends Operation
{
    public String provider;
    public String url;
    /**
     * Caller-supplied data; if null, an empty map is made before sending.
     */
    public Map<String, String> referralData;

    @Override
    public void execute()
    {
        if(!session.isAppInSession())
        {
            Log.w("No game found in session, referral data URL creation failed");
            callObserversOnFailure();
            return;
        }

        // Everything below runs inside the ready callback, so nothing is sent until
        // AdvertisingIdClient reports ready.
        AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener()
        {
            @Override
            public void onReady(AdvertisingIdClient.Info info)
            {
                ensureReferralData();
                enrichReferralData(SystemInfo.getIdfa());

                GetSocialCommunication communication = new GetSocialCommunication("bundles");
                communication.setWAMPRequest(true);
                communication.setOperation(GetSocialCommunication.Operation.CREATE);
                JsonObject obj = GsonHelper.createJsonObjectFromGenericMap(referralData);
                communication.setRequestBody(obj.toString());
                communication.setObserver(new CommunicationObserver(false)
                {
                    @Override
                    protected void onComplete(Communication communication)
                    {
                        GetSocialCommunication getSocialCommunication = (GetSocialCommunication) communication;
                        int apiResponseCode = getSocialCommunication.getApiResponseCode();
                        // Success requires API code 201; anything else, including 200, is a
                        // failure.
                        if (apiResponseCode == 201)
                        {
                            try
                            {
                                // A reply lacking data or data.url throws NullPointerException,
                                // which is caught and reported as a failure.
                                JsonObject data = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
                                url = data.get("url").getAsString();
                                callObserversOnSuccess();
                            }
                            catch (ParsingException | NullPointerException e)
                            {
                                Log.w("Unable to create the referral data URL");
                                callObserversOnFailure();
                            }
                        }
                        else
                        {
                            Log.w("Bad response creating the referral data URL");
                            callObserversOnFailure();
                        }
                    }

                    @Override
                    protected void onFailure(Communication communication)
                    {
                        Log.w("Fail to create referral data URL");
                        callObserversOnFailure();
                    }
                });
                runOnMain(communication);
            }
        });
    }

    private void ensureReferralData()
    {
        if (referralData == null)
        {
            referralData = new HashMap<>();
        }
    }

    private void enrichReferralData(String idfa)
    {
        // These keys overwrite any same-named entries the caller put in referralData, and the
        // caller's map is changed in place.
        referralData.put("$provider", provider);
        referralData.put("$idfa", idfa);
    }
}
