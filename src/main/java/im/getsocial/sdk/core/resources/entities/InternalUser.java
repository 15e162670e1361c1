/*
 * Session user resource whose fill expects the whole session answer, reading guid, display name
 * and avatar from user.data.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

/**
 * The session's user, from the shape {"user": {"data": {...}}}.
 */
public class InternalUser extends Resource {

    private String guid;
    private String displayName;
    private String avatarUrl;

    @Override
    protected void fill(JsonObject json) {
        // Throws when "user" or its "data" is missing; ResourceFactory turns that into
        // ParsingException.
        JsonObject data = json.getAsJsonObject("user").getAsJsonObject("data");
        guid = getString(data, "guid");
        displayName = getString(data, "display_name");
        avatarUrl = getString(data, "avatar");
    }

    public String getGuid() {
        return guid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
