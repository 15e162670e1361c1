/*
 * Shared Gson access: one static Gson instance, string parsing that reports malformed JSON as
 * ParsingException, and conversion of a map into a JsonObject.
 */
package im.getsocial.sdk.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.resource.ParsingException;

import java.util.Map;

public class GsonHelper {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    public static JsonElement parse(String json) throws ParsingException {
        try {
            return JsonParser.parseString(json);
        } catch (JsonParseException e) {
            throw new ParsingException(e);
        }
    }

    public static JsonObject createJsonObjectFromGenericMap(Map<String, ?> map) {
        // A null map serialises to JSON null, and getAsJsonObject then throws
        // IllegalStateException.
        return gson.toJsonTree(map).getAsJsonObject();
    }
}
