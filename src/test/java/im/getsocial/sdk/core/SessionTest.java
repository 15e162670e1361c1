/*
 * Checks that init authenticates and fills the Session, and that AuthenticateWAMP run again
 * returns the same user. Also checks that init fails and leaves no user when nothing listens at
 * the API.
 */
package im.getsocial.sdk.core;

import static im.getsocial.sdk.core.AppHarness.*;
import static org.junit.Assert.*;

import im.getsocial.sdk.core.operations.AuthenticateWAMP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void initOpensSessionAndCredentialAuthenticatesSameUserAgain() throws Exception {
        reset();
        assertTrue(init().success);
        assertTrue(GetSocial.getInstance().isInitialized());
        assertTrue(Session.getInstance().isAppInSession());
        String user = guid(Session.Entity.Type.USER);
        assertTrue(backend.users.containsKey(user));

        // The stored guid and credential are sent this time, so the same user guid comes back.
        assertTrue(execute(new AuthenticateWAMP()).success);
        assertEquals(user, guid(Session.Entity.Type.USER));
    }

    @Test
    public void initFailsWithoutBackend() throws Exception {
        reset();
        // Must come after reset, because reset points API back at the backend.
        GetSocial.API = deadApi();
        assertFalse(init().success);
        assertFalse(GetSocial.getInstance().isInitialized());
        assertFalse(Session.getInstance().isUserInSession());
    }
}
