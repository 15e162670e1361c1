/*
 * Reaches the chat singletons by reflection, looking up classes and methods by name on every call.
 * Each public method resolves the class, then the method, then the singleton through its static
 * getInstance(), and invokes on it. A missing class, method or instance, or an exception from the
 * call, is logged and turned into a default: null for the instance, 0 for counts, and no action
 * for listener calls.
 */
package im.getsocial.sdk.core.introspection;

import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GetSocialChatWrapper {

    private static final String TAG = "GetSocialChatWrapper";
    private static final String GET_SOCIAL_CHAT_CLASS_NAME = "im.getsocial.sdk.chat.GetSocialChat";
    private static final String UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME = "im.getsocial.sdk.chat.notification.UnreadChatRoomsCountMonitor";


    /**
     * Calls the static getInstance() with a null receiver; returns null when the class or method
     * is absent or the call throws.
     */
    public static Object getGetSocialChatInstance() {
        Class<?> clazz;
        Method me;
        try {
            clazz = Class.forName(GET_SOCIAL_CHAT_CLASS_NAME);
            me = clazz.getMethod("getInstance");
            return me.invoke(null);

        } catch (ClassNotFoundException e) {
            Log.i(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.i(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.i(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        }

        return null;
    }

    /**
     * Resolves the method before fetching the instance, so a missing method is logged and 0
     * returned without calling getInstance().
     */
    public static int getUnreadConversationsCount() {
        Method me;
        try {
            Class chatManagerClass = Class.forName(GET_SOCIAL_CHAT_CLASS_NAME);

            me = chatManagerClass.getMethod("getUnreadConversationsCount");

            Object instance = getGetSocialChatInstance();
            if (instance == null) {
                return 0;
            }

            // invoke boxes the int result and the cast unboxes it; 0 also stands for every
            // failure, so it cannot be told apart from a real zero.
            return (int) me.invoke(instance);

        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        }

        return 0;
    }

    /**
     * Looked up again on each call; null tells the callers below to return 0 or do nothing.
     */
    private static Class<?> getUnreadChatRoomsCountMonitorClass() {
        try {
            return Class.forName(UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
            return null;
        }
    }

    private static Object getUnreadChatRoomsCountMonitorInstance() {
        final Class clazz = getUnreadChatRoomsCountMonitorClass();
        if (clazz == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, here a no-argument one, invoked statically with
            // a null receiver.
            Method method = clazz.getMethod("getInstance");
            return method.invoke(null);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        }
        return null;
    }

    /**
     * Same order as getUnreadConversationsCount but against the monitor: class, then method, then
     * instance, returning 0 if any is missing.
     */
    public static int getUnreadChatRoomsCountMonitorInstanceGetNumber() {
        final Class clazz = getUnreadChatRoomsCountMonitorClass();
        if (clazz == null) {
            return 0;
        }
        try {
            Method method = clazz.getMethod("getNumber");
            Object instance = getUnreadChatRoomsCountMonitorInstance();
            if (instance == null) {
                return 0;
            }
            return (int) method.invoke(instance);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        }
        return 0;
    }

    public static void unreadChatRoomsCountMonitorInstanceAddListener(Object listener) {
        final Class clazz = getUnreadChatRoomsCountMonitorClass();
        if (clazz == null) {
            return;
        }
        try {
            // The target must declare addListener with a parameter of exactly type Object;
            // getMethod does not find a narrower parameter type, and that case is only logged.
            Method method = clazz.getMethod("addListener", Object.class);
            Object instance = getUnreadChatRoomsCountMonitorInstance();
            if (instance != null) {
                // Exceptions thrown inside addListener arrive wrapped in InvocationTargetException
                // and are only logged.
                method.invoke(instance, listener);
            }
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        }
    }

    /**
     * Mirrors the add method with removeListener; the listener object is passed through unchanged.
     */
    public static void unreadChatRoomsCountMonitorInstanceRemoveListener(Object listener) {
        final Class clazz = getUnreadChatRoomsCountMonitorClass();
        if (clazz == null) {
            return;
        }
        try {
            Method method = clazz.getMethod("removeListener", Object.class);
            Object instance = getUnreadChatRoomsCountMonitorInstance();
            if (instance != null) {
                method.invoke(instance, listener);
            }
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        }
    }
}
