/*
 * Tests posting with Discuss and reading with GetDiscussions through AppHarness. It covers the
 * fields surviving the round trip, newest-first order, paging around an anchor, the
 * user-generated-content listener, and failure without a session. post builds a Discuss for a
 * comment and target, and read runs GetDiscussions, asserts success and copies out the activities.
 * texts maps activities to their text so whole lists can be compared.
 */
package im.getsocial.sdk.core;

import static im.getsocial.sdk.core.AppHarness.*;
import static org.junit.Assert.*;

import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.operations.GetDiscussions;
import im.getsocial.sdk.core.resources.entities.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private static Discuss post(String comment, String target) {
        Discuss discuss = new Discuss();
        discuss.comment = comment;
        discuss.target = target;
        return discuss;
    }

    private static List<Activity> read(String anchorID, boolean newer, String group) {
        // Takes the anchor activity guid, the direction flag, 0 and the group, which are the
        // arguments the tests vary.
        GetDiscussions read = new GetDiscussions(anchorID, newer, 0, group);
        assertTrue(execute(read).success);
        List<Activity> activities = new ArrayList<>();
        for (int i = 0; i < read.activities.size(); i++) {
            activities.add(read.activities.get(i));
        }
        return activities;
    }

    private static List<String> texts(List<Activity> activities) {
        List<String> texts = new ArrayList<>();
        activities.forEach(activity -> texts.add(activity.getText()));
        return texts;
    }

    @Test
    public void postedActivitiesAreReadBackNewestFirstAndPaged() throws Exception {
        reset();
        init();
        String app = guid(Session.Entity.Type.APP);
        Discuss first = post("one", app);
        // Tags go in as one comma-separated string and come back split and trimmed as ["a","b"].
        first.tags = "a, b";
        first.image = "http://img/1.png";
        first.buttonText = "Play";
        first.action = "open";
        assertTrue(execute(first).success);
        assertTrue(execute(post("two", app)).success);
        assertTrue(execute(post("three", app)).success);

        // No anchor with group " " reads the app's feed, and the three posts come back newest
        // first.
        List<Activity> page = read(null, false, " ");
        assertEquals(Arrays.asList("three", "two", "one"), texts(page));
        Activity one = page.get(2);
        assertEquals(Arrays.asList("a", "b"), one.getTags());
        assertEquals("http://img/1.png", one.getImage());
        assertEquals("Play", one.getButtonText());
        assertEquals("open", one.getAction());
        // The owner is the session user's guid, so posts are made as that user.
        assertEquals(guid(Session.Entity.Type.USER), one.getOwner());

        // Anchored on the middle post, older gives only "one" and newer gives only "three"; the
        // anchor itself is never included.
        String two = page.get(1).getGuid();
        assertEquals(Arrays.asList("one"), texts(read(two, false, null)));
        assertEquals(Arrays.asList("three"), texts(read(two, true, null)));
    }

    @Test
    public void contentHookReplacesOrRejectsTextInAGroup() throws Exception {
        reset();
        init();
        // The listener returns replacement text built from the source and the text, or null to
        // reject it.
        GetSocial.getInstance().setOnUserGeneratedContentListener(
                (source, text) -> text.equals("bad") ? null : source + ":" + text);

        assertTrue(execute(post("fine", "group 1")).success);
        Discuss rejected = post("bad", "group 1");
        // A rejected text fails the operation and sets contentNotApproved.
        assertFalse(execute(rejected).success);
        assertTrue(rejected.contentNotApproved);
        assertTrue(execute(post("", "group 1")).success);

        // Newest first comes the empty post with null text, then "fine" rewritten by the listener
        // with source COMMENT; the rejected post is absent.
        assertEquals(Arrays.asList(null, "COMMENT:fine"), texts(read(null, false, "group 1")));
    }

    @Test
    public void commentWithoutAnAppInTheSessionFails() throws Exception {
        reset();
        // There is no init after reset, so no app is in the Session and the post fails.
        assertFalse(execute(post("hi", "group 1")).success);
    }
}
