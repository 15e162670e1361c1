/*
 * Checks TrackEvent delivery. A sent event carries the session user's guid as distinct_id and the
 * advertising id as idfa. An event made with no user is queued and reaches the backend after a
 * later successful init.
 */
package im.getsocial.sdk.core;

import static im.getsocial.sdk.core.AppHarness.*;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operations.TrackEvent;
import im.getsocial.sdk.core.util.SystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackEventTest {

    private static TrackEvent event(String name) {
        TrackEvent event = new TrackEvent();
        event.requestBody = new JsonObject();
        event.requestBody.addProperty("event", name);
        return event;
    }

    /**
     * Holds the list's lock while searching, and returns the first event with that name or null.
     */
    private static JsonObject received(String name) {
        synchronized (backend.events) {
            return backend.events.stream().filter(e -> e.get("event").getAsString().equals(name)).findFirst().orElse(null);
        }
    }

    @Test
    public void eventArrivesWithUserAndAdvertisingId() throws Exception {
        reset();
        init();
        // Waits until SystemInfo has an advertising id, so the event can carry one.
        await(() -> SystemInfo.getIdfa() != null);
        assertTrue(execute(event("level_up")).success);

        JsonObject received = received("level_up");
        assertEquals(guid(Session.Entity.Type.USER), received.get("distinct_id").getAsString());
        // Compares against the id the gms AdvertisingIdClient reports directly for the same
        // application.
        assertEquals(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId(),
                received.get("idfa").getAsString());
    }

    @Test
    public void eventWithoutUserIsQueuedAndSentAfterAuthentication() throws Exception {
        reset();
        GetSocial.API = deadApi();
        // init fails against the dead API and leaves no user, so the event is queued rather than
        // sent.
        init();
        assertTrue(execute(event("offline")).queued);
        assertNull(received("offline"));

        GetSocial.API = backend.getApi();
        // After this successful init the held event is expected to reach the backend; await polls
        // until it does.
        assertTrue(init().success);
        await(() -> received("offline") != null);
        assertEquals(guid(Session.Entity.Type.USER), received("offline").get("distinct_id").getAsString());
    }
}
