/*
 * Wraps an InternalUser and exposes only its guid, display name and avatar URL, reading each from
 * the wrapped object on every call.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * The public view of a user, as a conflict observer sees it.
 */
public class User {

    private final InternalUser user;

    public User(InternalUser user) {
        this.user = user;
    }

    public String getGuid() {
        return user.getGuid();
    }

    public String getDisplayName() {
        return user.getDisplayName();
    }

    public String getAvatarUrl() {
        return user.getAvatarUrl();
    }
}
