/*
 * Base type that ResourceFactory creates reflectively and then fills from one JSON object, with a
 * string reader that tolerates absent and null members.
 */
package im.getsocial.sdk.core.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Base of the resources: each fills itself from one element of a response's "data".
 */
public abstract class Resource {

    /**
     * Called once, right after the no-argument constructor; each subclass reads its own members
     * and may throw on a missing one.
     */
    protected abstract void fill(JsonObject json);

    /**
     * The member as a string, or null when it is missing or JSON null.
     */
    protected static String getString(JsonObject json, String member) {
        JsonElement element = json.get(member);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
