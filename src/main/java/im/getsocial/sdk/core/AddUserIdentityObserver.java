/*
 * Lets the app settle an identity clash: onConflict receives both users and a resolver, and the
 * app calls resolve with CURRENT or REMOTE; AddIdentityResult names the three ways an add can end.
 */
package im.getsocial.sdk.core;

/**
 * Decides which user stays when an added identity already belongs to another user.
 */
public interface AddUserIdentityObserver {

    enum AddIdentityResult {
        SUCCESSFULLY_ADDED_IDENTITY,
        CONFLICT_WAS_RESOLVED_WITH_CURRENT,
        CONFLICT_WAS_RESOLVED_WITH_REMOTE
    }

    enum AddIdentityConflictResolutionStrategy {
        CURRENT,
        REMOTE
    }

    interface UserIdentityResolver {
        void resolve(AddIdentityConflictResolutionStrategy resolutionStrategy);
    }

    void onConflict(User currentUser, User remoteUser, UserIdentityResolver resolver);
}
