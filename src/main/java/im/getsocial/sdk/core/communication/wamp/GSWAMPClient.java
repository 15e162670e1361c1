/*
 * Keeps one lazily opened WebSocket and sends WAMP CALL messages over it, queuing their text until
 * the router answers HELLO with WELCOME. Each call takes the next request id, and its listener is
 * kept under that id until a RESULT or ERROR names it, or until the connection closes, which fails
 * every listener still waiting. The socket, the welcomed flag, the waiting calls and the listeners
 * are guarded by the instance lock. Socket callbacks run on the WebSocket library's thread and
 * first check that they come from the current socket, so a replaced connection's events are
 * ignored. Listeners are invoked outside the lock.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WAMP v2 (JSON) caller over a WebSocket to GetSocial.API's host and port. The connection opens
 * on the first call; calls wait for the router's WELCOME. Nothing blocks the calling thread.
 */
public class GSWAMPClient {

    private static final String TAG = "GSWAMPClient";
    /**
     * WAMP v2 message type numbers; only these types are acted on.
     */
    private static final int HELLO = 1;
    private static final int WELCOME = 2;
    private static final int ABORT = 3;
    private static final int ERROR = 8;
    private static final int CALL = 48;
    private static final int RESULT = 50;
    /**
     * The realm named in HELLO.
     */
    private static final String REALM = "sdk";

    private static GSWAMPClient instance;
    private WebSocketClient socket;
    private boolean welcomed;
    /**
     * Only ever incremented, never reset on reconnect, so ids stay unique for the client's life;
     * the first call gets 1.
     */
    private long lastRequestId;
    /**
     * Serialised CALL texts held until WELCOME; dropped when the connection closes.
     */
    private final List<String> waitingCalls = new ArrayList<String>();
    /**
     * Listeners keyed by request id; an entry leaves when its answer arrives or when the
     * connection closes.
     */
    private final Map<Long, WAMPResultListener> listeners = new HashMap<Long, WAMPResultListener>();

    public static synchronized GSWAMPClient getInstance() {
        if (instance == null) {
            instance = new GSWAMPClient();
        }
        return instance;
    }

    public synchronized void callRPC(String procedure, JsonObject argumentsKw, WAMPResultListener listener) {
        long requestId = ++lastRequestId;
        listeners.put(requestId, listener);
        // For procedure "p" the message is [48, 1, {}, "p", [], argumentsKw]: empty options and
        // positional arguments, with everything passed as keyword arguments.
        JsonArray call = new JsonArray();
        call.add(CALL);
        call.add(requestId);
        call.add(new JsonObject());
        call.add(procedure);
        call.add(new JsonArray());
        call.add(argumentsKw);
        // welcomed is only true while socket is set, because closed() clears both together.
        if (welcomed) {
            socket.send(call.toString());
        } else {
            waitingCalls.add(call.toString());
            // Only the first unwelcomed call opens a connection; later ones just join the waiting
            // list.
            if (socket == null) {
                connect();
            }
        }
    }

    /**
     * Closes the connection; calls still waiting for an answer fail.
     */
    public void disconnect() {
        // Reads the socket under the lock but closes it outside, because close triggers onClose,
        // which needs the lock.
        WebSocketClient socket;
        synchronized (this) {
            socket = this.socket;
        }
        if (socket != null) {
            // Runs before close so listeners fail with "Disconnected"; the onClose that follows
            // finds the socket no longer current and returns.
            closed(socket, "Disconnected");
            socket.close();
        }
    }

    private void connect() {
        URI api = URI.create(GetSocial.API);
        String scheme = "https".equals(api.getScheme()) ? "wss" : "ws";
        URI uri = URI.create(scheme + "://" + api.getRawAuthority() + "/");
        Log.i(TAG, "Connecting to %s", uri);
        // The wamp.2.json subprotocol asks the router for JSON serialisation.
        List<IProtocol> protocols = Collections.<IProtocol>singletonList(new Protocol("wamp.2.json"));
        socket = new WebSocketClient(uri, new Draft_6455(Collections.<IExtension>emptyList(), protocols)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                JsonObject roles = new JsonObject();
                roles.add("caller", new JsonObject());
                JsonObject details = new JsonObject();
                details.add("roles", roles);
                JsonArray hello = new JsonArray();
                hello.add(HELLO);
                hello.add(REALM);
                hello.add(details);
                // Sends [1, "sdk", {"roles":{"caller":{}}}], declaring the caller role only.
                send(hello.toString());
            }

            @Override
            public void onMessage(String message) {
                // Passes this socket so received can ignore messages from a replaced connection.
                received(this, message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                closed(this, "Connection closed: " + reason);
            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged; failing the waiting calls is left to onClose.
                Log.w(TAG, e, "Connection error");
            }
        };
        socket.connect();
    }

    private void received(WebSocketClient source, String text) {
        WAMPResultListener listener;
        JsonArray message = JsonParser.parseString(text).getAsJsonArray();
        int type = message.get(0).getAsInt();
        synchronized (this) {
            // Drops messages from a connection that is no longer current.
            if (source != socket) {
                return;
            }
            if (type == WELCOME) {
                welcomed = true;
                // Sends the waiting calls in the order they were made.
                for (String call : waitingCalls) {
                    socket.send(call);
                }
                waitingCalls.clear();
                return;
            } else if (type == RESULT) {
                // RESULT is [50, requestId, details, args?, kwargs?], so the id is at index 1.
                listener = listeners.remove(message.get(1).getAsLong());
            } else if (type == ERROR) {
                // ERROR is [8, 48, requestId, details, error, ...], so the id is at index 2.
                listener = listeners.remove(message.get(2).getAsLong());
            } else {
                listener = null;
            }
        }
        // ABORT is [3, details, reason]; it fails everything waiting and closes this socket.
        if (type == ABORT) {
            closed(source, "Aborted: " + message.get(2).getAsString());
            source.close();
        } else if (listener == null) {
            // Covers answers to unknown or already answered ids, and message types this client
            // does not handle.
            Log.w(TAG, "No call waits for %s", text);
        } else if (type == RESULT) {
            // Keyword arguments at index 4 are optional; when absent the listener gets an empty
            // object.
            JsonElement argumentsKw = message.size() > 4 ? message.get(4) : new JsonObject();
            listener.callOnSuccess(argumentsKw.getAsJsonObject());
        } else {
            // The error URI at index 4 is passed on as the failure message.
            listener.callOnFailure(message.get(4).getAsString());
        }
    }

    /**
     * Forgets the connection if it is still the current one, and fails what waits on it.
     */
    private void closed(WebSocketClient source, String reason) {
        List<WAMPResultListener> failed;
        synchronized (this) {
            if (source != socket) {
                return;
            }
            // Clearing the socket makes the next callRPC open a fresh connection.
            socket = null;
            welcomed = false;
            waitingCalls.clear();
            // Copies and clears the listeners under the lock, then fails them outside it, so
            // listener code may call callRPC again.
            failed = new ArrayList<WAMPResultListener>(listeners.values());
            listeners.clear();
        }
        Log.i(TAG, reason);
        for (WAMPResultListener listener : failed) {
            listener.callOnFailure(reason);
        }
    }
}
