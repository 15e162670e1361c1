/*
 * Immutable pair of a provider name and its info map; the map is stored as given, so later changes
 * by the caller show through getInfo.
 */
package im.getsocial.sdk.core;

import java.util.Map;

/**
 * An auth provider's identity of a user, such as {"user_id": ..., "display_name": ...}.
 */
public class UserIdentity {

    private final String provider;
    private final Map<String, String> info;

    public UserIdentity(String provider, Map<String, String> info) {
        this.provider = provider;
        this.info = info;
    }

    public String getProvider() {
        return provider;
    }

    public Map<String, String> getInfo() {
        return info;
    }
}
