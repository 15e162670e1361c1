/*
 * Tests UpdateAuthenticationInfo linking and unlinking a provider identity, and the conflict when
 * the identity already belongs to another user. add builds an "fb" identity with a user_id, and
 * StubBackend stores links as provider:user_id mapped to a user guid. For each strategy, the
 * conflict test creates the remote owner with one fresh SDK. It then resets to get a new current
 * user and adds the same identity.
 */
package im.getsocial.sdk.core;

import static im.getsocial.sdk.core.AppHarness.*;
import static org.junit.Assert.*;

import im.getsocial.sdk.core.AddUserIdentityObserver.AddIdentityConflictResolutionStrategy;
import im.getsocial.sdk.core.AddUserIdentityObserver.AddIdentityResult;
import im.getsocial.sdk.core.operations.UpdateAuthenticationInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserIdentityTest {

    private static UpdateAuthenticationInfo add(String userId) {
        return new UpdateAuthenticationInfo(new UserIdentity("fb", Collections.singletonMap("user_id", userId)));
    }

    @Test
    public void newIdentityIsLinkedKeepingProfileAndThenRemoved() throws Exception {
        reset();
        init();
        String user = guid(Session.Entity.Type.USER);
        UpdateAuthenticationInfo add = add("new");
        assertTrue(execute(add).success);
        assertEquals(AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY, add.getAddIdentityResult());
        // The link is stored under "fb:new" for the session user, and the profile keeps the
        // display name "Anonymous".
        assertEquals(user, backend.identities.get("fb:new"));
        assertEquals("Anonymous", backend.users.get(user).get("display_name").getAsString());

        // Removal is by provider name, and "FB" in upper case removes the "fb" link.
        assertTrue(execute(new UpdateAuthenticationInfo("FB")).success);
        assertFalse(backend.identities.containsKey("fb:new"));
    }

    @Test
    public void conflictIsResolvedByStrategyOrForTheRemoteUser() throws Exception {
        for (AddIdentityConflictResolutionStrategy strategy : new AddIdentityConflictResolutionStrategy[]{
                AddIdentityConflictResolutionStrategy.CURRENT, AddIdentityConflictResolutionStrategy.REMOTE, null}) {
            // Each strategy gets its own user_id, because the backend keeps identities between
            // iterations.
            String held = "held-" + strategy;
            reset();
            init();
            String remote = guid(Session.Entity.Type.USER);
            assertTrue(execute(add(held)).success);
            // The second reset drops the session, so init creates a different user, who then
            // collides with the held identity.
            reset();
            init();
            String current = guid(Session.Entity.Type.USER);

            String[] seen = new String[2];
            UpdateAuthenticationInfo add = add(held);
            // With no observer set, the conflict ends resolved for the remote user.
            if (strategy != null) {
                add.setAddUserIdentityObserver((currentUser, remoteUser, resolver) -> {
                    seen[0] = currentUser.getGuid();
                    seen[1] = remoteUser.getGuid();
                    resolver.resolve(strategy);
                });
            }
            assertTrue(execute(add).success);
            boolean keepsCurrent = strategy == AddIdentityConflictResolutionStrategy.CURRENT;
            assertEquals(keepsCurrent ? AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_CURRENT
                    : AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE, add.getAddIdentityResult());
            // CURRENT keeps the current user in the Session, while REMOTE and the no-observer case
            // switch the Session to the identity's owner.
            assertEquals(keepsCurrent ? current : remote, guid(Session.Entity.Type.USER));
            if (strategy != null) {
                // The observer receives the current user first and the remote owner second.
                assertArrayEquals(new String[]{current, remote}, seen);
            }
        }
    }
}
