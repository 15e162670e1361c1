/*
 * Stand-in for the chat module's unread chat rooms monitor: holds the unread number, which a test
 * may set, and the listeners added to it. A test may also clear the instance.
 */
package im.getsocial.sdk.chat.notification;

import java.util.ArrayList;
import java.util.List;

public class UnreadChatRoomsCountMonitor {

    public static UnreadChatRoomsCountMonitor instance = new UnreadChatRoomsCountMonitor();
    public int number;
    public final List<Object> listeners = new ArrayList<>();

    public static UnreadChatRoomsCountMonitor getInstance() {
        return instance;
    }

    public int getNumber() {
        return number;
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }
}
