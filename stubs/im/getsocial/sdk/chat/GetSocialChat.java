/*
 * Stand-in for the chat module, a separate module of the library's maker that the core reaches by
 * reflection: its unread conversations count is the monitor's number.
 */
package im.getsocial.sdk.chat;

import im.getsocial.sdk.chat.notification.UnreadChatRoomsCountMonitor;

public class GetSocialChat {

    private static final GetSocialChat instance = new GetSocialChat();

    public static GetSocialChat getInstance() {
        return instance;
    }

    public int getUnreadConversationsCount() {
        return UnreadChatRoomsCountMonitor.getInstance().getNumber();
    }
}
