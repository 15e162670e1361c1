/*
 * Checks that the core introspection wrappers reach the chat module's unread chat rooms monitor
 * and ChatList. The first test sets the monitor's number and listeners directly and reads them
 * back through the wrappers. The second removes the static monitor instance and expects the
 * wrappers to return 0 and ignore listener calls. It restores the instance in finally so later
 * tests still see it.
 */
package im.getsocial.sdk.core;

import static org.junit.Assert.*;

import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.chat.notification.UnreadChatRoomsCountMonitor;
import im.getsocial.sdk.core.introspection.ChatListWrapper;
import im.getsocial.sdk.core.introspection.GetSocialChatWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatWrapperTest {

    @Test
    public void bridgeReachesTheChatModule() {
        UnreadChatRoomsCountMonitor monitor = UnreadChatRoomsCountMonitor.getInstance();
        // Writes the field directly so both count getters can be compared with a known 3.
        monitor.number = 3;
        assertEquals(3, GetSocialChatWrapper.getUnreadConversationsCount());
        assertEquals(3, GetSocialChatWrapper.getUnreadChatRoomsCountMonitorInstanceGetNumber());

        // A plain Object works as a listener; contains uses Object equality, so only this exact
        // instance matches.
        Object listener = new Object();
        GetSocialChatWrapper.unreadChatRoomsCountMonitorInstanceAddListener(listener);
        assertTrue(monitor.listeners.contains(listener));
        GetSocialChatWrapper.unreadChatRoomsCountMonitorInstanceRemoveListener(listener);
        assertFalse(monitor.listeners.contains(listener));

        assertTrue(ChatListWrapper.newChatListInstance(RuntimeEnvironment.getApplication()) instanceof ChatList);
    }

    @Test
    public void bridgeDoesNothingWithoutAMonitorInstance() {
        UnreadChatRoomsCountMonitor monitor = UnreadChatRoomsCountMonitor.instance;
        // With no monitor instance, the wrappers must not throw.
        UnreadChatRoomsCountMonitor.instance = null;
        try {
            assertEquals(0, GetSocialChatWrapper.getUnreadChatRoomsCountMonitorInstanceGetNumber());
            GetSocialChatWrapper.unreadChatRoomsCountMonitorInstanceAddListener(new Object());
            GetSocialChatWrapper.unreadChatRoomsCountMonitorInstanceRemoveListener(new Object());
        } finally {
            // Restoring in finally keeps later tests from seeing a null monitor even when an
            // assertion fails.
            UnreadChatRoomsCountMonitor.instance = monitor;
        }
    }
}
