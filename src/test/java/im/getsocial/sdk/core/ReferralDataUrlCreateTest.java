/*
 * Checks that ReferralDataUrlCreate stores the referral data on the backend with the provider and
 * advertising id added. Also checks that it fails at once when no app is in the Session.
 */
package im.getsocial.sdk.core;

import static im.getsocial.sdk.core.AppHarness.*;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operations.ReferralDataUrlCreate;
import im.getsocial.sdk.core.util.SystemInfo;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferralDataUrlCreateTest {

    @Test
    public void urlLeadsToTheStoredReferralData() throws Exception {
        reset();
        init();
        ReferralDataUrlCreate create = new ReferralDataUrlCreate();
        create.provider = "email";
        create.referralData = new HashMap<>();
        create.referralData.put("level", "7");
        assertTrue(execute(create).success);

        // The last path segment of the returned URL is the key under which StubBackend stored the
        // bundle.
        JsonObject data = backend.bundles.get(create.url.substring(create.url.lastIndexOf('/') + 1));
        assertEquals("7", data.get("level").getAsString());
        assertEquals("email", data.get("$provider").getAsString());
        // $provider and $idfa are added alongside the app's own keys, and $idfa must equal
        // SystemInfo's current value.
        assertEquals(SystemInfo.getIdfa(), data.get("$idfa").getAsString());
    }

    @Test
    public void failsAtOnceWithoutAppInSession() throws Exception {
        reset();
        ReferralDataUrlCreate create = new ReferralDataUrlCreate();
        Outcome outcome = new Outcome();
        create.setObserver(outcome);
        // execute is called directly rather than through OperationHandler, so the failure is
        // already recorded when the next line checks it.
        create.execute();
        assertEquals(false, outcome.success);
    }
}
