/*
 * Builds the chat list view by reflection, loading its class by name, calling the public
 * constructor that takes a Context and returning the result as a ContentView. Any failure to find
 * the class or constructor, or to construct, is logged at debug level and null is returned.
 */
package im.getsocial.sdk.core.introspection;

import android.content.Context;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ChatListWrapper {

    private static final String TAG = "ChatListWrapper";

    private static final String CHAT_LIST_CLASS_NAME = "im.getsocial.sdk.chat.UI.content.ChatList";

    /**
     * Callers must handle null; a loaded class that is not a ContentView throws
     * ClassCastException, which this method does not catch.
     */
    public static ContentView newChatListInstance(Context context) {
        Class<?> clazz;
        Constructor<?> con = null;
        try {
            clazz = Class.forName(CHAT_LIST_CLASS_NAME);
            con = clazz.getConstructor(Context.class);
            return (ContentView) con.newInstance(context);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Failed to find class " + CHAT_LIST_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Failed to find class " + CHAT_LIST_CLASS_NAME + " : " + e);
        } catch (InstantiationException e) {
            Log.d(TAG, "Failed to find class " + CHAT_LIST_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "Failed to find class " + CHAT_LIST_CLASS_NAME + " : " + e);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Failed to find class " + CHAT_LIST_CLASS_NAME + " : " + e);
        }
        return null;
    }

}
