/*
 * Stand-in for the library's backend, which can't be had here: a WAMP v2 (JSON) router and callee
 * over WebSocket on loopback, keeping everything in memory and computing every answer from what it
 * was sent. The procedure of a call is the request URL, routed by its path; the operation comes in
 * the arguments' "headers". Run alone with `main [port]`, or start it in process. Each connection
 * has a blocking socket and a thread of its own, and each message comes in one frame: Java-WebSocket's
 * NIO server can leave an answer unsent when its selector thread and a worker write at once.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StubBackend {

    public static final int DEFAULT_PORT = 8765;
    private static final String HANDSHAKE_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int TEXT = 1;
    private static final int CLOSE = 8;
    private static final int PING = 9;
    private static final int PONG = 10;

    private final ServerSocket server;

    private final Map<String, String> apps = new HashMap<>();
    /** guid -> {guid, salt, password, display_name, avatar} */
    public final Map<String, JsonObject> users = new HashMap<>();
    /** provider + ":" + user_id -> guid of the user it is linked to */
    public final Map<String, String> identities = new HashMap<>();
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> activities = new ArrayList<>();
    /** token -> referral data */
    public final Map<String, JsonObject> bundles = new HashMap<>();

    public StubBackend(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws Exception {
        StubBackend backend = startOn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in on " + backend.getApi());
    }

    /** Starts a backend on the port (0: any free one); it listens once this returns. */
    public static StubBackend startOn(int port) throws IOException {
        StubBackend backend = new StubBackend(port);
        new Thread(backend::accept, "StubBackend").start();
        return backend;
    }

    /** The base URL the library's API setting takes to reach this backend. */
    public String getApi() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /** The opening handshake, then the client's frames until it closes or goes away. */
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            Connection connection = new Connection(socket);
            String key = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) {
                    key = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            byte[] accept = digest(key + HANDSHAKE_GUID);
            // The wamp.2.json subprotocol is always named, even when the client offered none or
            // another; RFC 6455 lets a server name only one the client listed.
            connection.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(accept) + "\r\n"
                    + "Sec-WebSocket-Protocol: wamp.2.json\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            connection.out.flush();
            while (true) {
                // The FIN and RSV bits are dropped, so each frame is taken as a whole message and
                // continuation frames (opcode 0) are skipped, where RFC 6455 joins them. A mask is
                // always read, which holds only for client frames.
                int opcode = in.readUnsignedByte() & 0x0F;
                int length = in.readUnsignedByte() & 0x7F;
                length = length == 126 ? in.readUnsignedShort() : length == 127 ? (int) in.readLong() : length;
                byte[] mask = new byte[4];
                in.readFully(mask);
                byte[] payload = new byte[length];
                in.readFully(payload);
                for (int i = 0; i < length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == CLOSE) {
                    connection.send(CLOSE, payload);
                    return;
                } else if (opcode == PING) {
                    connection.send(PONG, payload);
                } else if (opcode == TEXT) {
                    onMessage(connection, new String(payload, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed in the handshake");
            }
            line.append((char) c);
        }
        return line.toString().trim();
    }

    /** A client's socket, and the app guid once a session is opened on it. */
    private static class Connection {

        private final DataOutputStream out;
        private String app;

        Connection(Socket socket) throws IOException {
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(String text) throws IOException {
            send(TEXT, text.getBytes(StandardCharsets.UTF_8));
        }

        synchronized void send(int opcode, byte[] payload) throws IOException {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.writeShort(payload.length);
            } else {
                out.write(127);
                out.writeLong(payload.length);
            }
            out.write(payload);
            out.flush();
        }
    }

    private void onMessage(Connection connection, String text) throws IOException {
        JsonArray message = JsonParser.parseString(text).getAsJsonArray();
        int type = message.get(0).getAsInt();
        // HELLO (1) gets WELCOME (2) without any check of the realm or the client's roles. The
        // session id is Math.random scaled to 2^53.
        if (type == 1) {
            connection.send("[2," + (long) (Math.random() * (1L << 53)) + ",{\"roles\":{\"dealer\":{}}}]");
        } else if (type == 48) {
            long requestId = message.get(1).getAsLong();
            // Of a CALL [48, request, options, procedure, args, kwargs], only the request id,
            // procedure and kwargs are read; options and positional args are ignored.
            JsonObject kwargs = message.size() > 5 && message.get(5).isJsonObject() ? message.get(5).getAsJsonObject() : new JsonObject();
            JsonObject answer;
            synchronized (this) {
                answer = route(connection, message.get(3).getAsString(), kwargs);
            }
            // A refusal is always ERROR (8) with wamp.error.not_authorized and no args. Any other
            // answer, a 404 included, comes as RESULT (50) with the answer as its kwargs.
            connection.send(answer == null
                    ? "[8,48," + requestId + ",{},\"wamp.error.not_authorized\"]"
                    : "[50," + requestId + ",{},[]," + answer + "]");
        }
    }

    /** The API answer to a call, or null to refuse it: only "sessions" is open before authentication. */
    private JsonObject route(Connection connection, String procedure, JsonObject kwargs) {
        List<String> path = new ArrayList<>();
        for (String segment : URI.create(procedure).getRawPath().substring(1).split("/")) {
            path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
        }
        String operation = kwargs.has("headers") ? kwargs.getAsJsonObject("headers").get("Operation").getAsString() : "";
        kwargs.remove("headers");
        String app = connection.app;
        String call = operation + " " + path.get(0) + "/" + path.size();
        if (call.equals("CREATE sessions/1")) {
            return session(connection, kwargs);
        } else if (app == null) {
            return null;
        } else if (call.equals("CREATE analytics/1")) {
            events.add(kwargs);
            return answer(201, new JsonObject());
        } else if (call.equals("CREATE activities/1")) {
            kwargs.addProperty("guid", UUID.randomUUID().toString());
            kwargs.addProperty("app", app);
            activities.add(kwargs);
            return answer(201, kwargs);
        } else if (call.equals("READ games/4") && path.get(2).equals("activities")) {
            return answer(200, feed(path.get(1), path.get(3).equals("recent") ? path.get(1) : path.get(3), kwargs));
        } else if (call.equals("CREATE bundles/1")) {
            String token = UUID.randomUUID().toString();
            bundles.put(token, kwargs);
            JsonObject data = new JsonObject();
            data.addProperty("url", getApi() + "bundles/" + token);
            return answer(201, data);
        } else if (path.size() == 4 && path.get(0).equals("sessions") && users.containsKey(path.get(1))) {
            if (operation.equals("UPDATE")) {
                return addIdentity(path.get(1), path.get(3), kwargs);
            } else if (operation.equals("DELETE")) {
                identities.entrySet().removeIf(e -> e.getKey().startsWith(path.get(3) + ":") && e.getValue().equals(path.get(1)));
                return userAnswer(200, users.get(path.get(1)));
            }
        }
        JsonObject answer = answer(404, null);
        JsonObject error = new JsonObject();
        error.addProperty("code", 404);
        error.addProperty("message", "No " + operation + " for " + procedure);
        answer.add("error", error);
        return answer;
    }

    /** The known user whose credential matches, else a new anonymous one. */
    private JsonObject session(Connection connection, JsonObject kwargs) {
        String appGuid = apps.computeIfAbsent(kwargs.get("app_key").getAsString(), key -> UUID.randomUUID().toString());
        JsonObject user = kwargs.has("guid") ? users.get(kwargs.get("guid").getAsString()) : null;
        int code = 200;
        if (user == null || !kwargs.has("credential") || !kwargs.get("credential").getAsString()
                .equals(sha1(user.get("salt").getAsString() + user.get("password").getAsString()))) {
            user = new JsonObject();
            user.addProperty("guid", UUID.randomUUID().toString());
            user.addProperty("salt", UUID.randomUUID().toString());
            user.addProperty("password", UUID.randomUUID().toString());
            user.addProperty("display_name", "Anonymous");
            user.add("avatar", null);
            users.put(user.get("guid").getAsString(), user);
            code = 201;
        }
        connection.app = appGuid;
        JsonObject answer = userAnswer(code, user);
        JsonObject app = new JsonObject();
        app.addProperty("guid", appGuid);
        answer.getAsJsonObject("data").add("app", app);
        return answer;
    }

    /** The app's activities aimed at the target, newest first, paged by limit or by an anchor. */
    private JsonArray feed(String app, String target, JsonObject kwargs) {
        List<JsonObject> feed = new ArrayList<>();
        for (JsonObject activity : activities) {
            if (activity.get("app").getAsString().equals(app) && target.equals(string(activity, "target"))) {
                feed.add(0, activity);
            }
        }
        int from;
        int to;
        if (kwargs.has("limit")) {
            from = kwargs.getAsJsonArray("limit").get(0).getAsInt();
            to = from + kwargs.getAsJsonArray("limit").get(1).getAsInt();
        } else {
            boolean newer = kwargs.has("afterID");
            String anchor = kwargs.get(newer ? "afterID" : "beforeID").getAsString();
            int index = -1;
            for (int i = 0; i < feed.size(); i++) {
                if (feed.get(i).get("guid").getAsString().equals(anchor)) {
                    index = i;
                }
            }
            int count = kwargs.get("count").getAsInt();
            from = newer ? index - count : index + 1;
            to = newer ? index : index + 1 + count;
            if (index < 0) {
                from = to = 0;
            }
        }
        JsonArray page = new JsonArray();
        feed.subList(Math.max(0, Math.min(from, feed.size())), Math.max(0, Math.min(to, feed.size()))).forEach(page::add);
        return page;
    }

    /** Links the identity to the user, unless another user holds it: that user is answered then. */
    private JsonObject addIdentity(String guid, String provider, JsonObject kwargs) {
        JsonObject info = kwargs.getAsJsonObject("info");
        String key = provider + ":" + string(info, "user_id");
        String holder = identities.get(key);
        if (holder != null && !holder.equals(guid)) {
            return userAnswer(200, users.get(holder));
        }
        identities.put(key, guid);
        JsonObject user = users.get(guid);
        for (String field : new String[]{"display_name", "avatar"}) {
            if (!kwargs.has("update_" + field) || kwargs.get("update_" + field).getAsBoolean()) {
                user.add(field, info.get(field));
            }
        }
        return userAnswer(200, user);
    }

    private static JsonObject userAnswer(int code, JsonObject user) {
        JsonObject wrapped = new JsonObject();
        wrapped.add("data", user.deepCopy());
        JsonObject data = new JsonObject();
        data.add("user", wrapped);
        return answer(code, data);
    }

    private static JsonObject answer(int code, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.add("data", data);
        return answer;
    }

    private static String string(JsonObject json, String member) {
        JsonElement element = json.get(member);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String sha1(String text) {
        return String.format("%040x", new BigInteger(1, digest(text)));
    }

    /** The SHA-1 digest of the text's UTF-8 bytes. */
    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
