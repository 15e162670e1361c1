/*
 * Stand-in for the chat module's chat list view.
 */
package im.getsocial.sdk.chat.UI.content;

import android.content.Context;

import im.getsocial.sdk.core.UI.ContentView;

public class ChatList extends ContentView {

    public ChatList(Context context) {
        super(context);
    }
}
