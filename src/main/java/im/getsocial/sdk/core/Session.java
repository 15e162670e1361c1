/*
 * Keeps one app entity and one user entity per process, each with a guid, a credential and its
 * Resource. Requests check this map through has() before they send. put replaces any earlier
 * entity of the same type, and no code here removes one.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.resource.Resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app and the user the SDK is authenticated as.
 */
public class Session {

    private static Session instance;
    /**
     * The concurrent map lets network threads see puts made elsewhere without extra locking; a
     * null type throws NullPointerException, because ConcurrentHashMap accepts no null keys.
     */
    private final Map<Entity.Type, Entity> entities = new ConcurrentHashMap<Entity.Type, Entity>();

    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    public void put(Entity.Type type, String guid, String credential, Resource resource) {
        // Overwrites an existing entity of this type instead of keeping both.
        entities.put(type, new Entity(guid, credential, resource));
    }

    public Entity get(Entity.Type type) {
        // Returns null when no entity of this type has been put.
        return entities.get(type);
    }

    public boolean has(Entity.Type type) {
        return entities.containsKey(type);
    }

    public boolean isAppInSession() {
        return has(Entity.Type.APP);
    }

    public boolean isUserInSession() {
        return has(Entity.Type.USER);
    }

    /**
     * Immutable once built, and built only by Session.put because the constructor is private.
     */
    public static class Entity {

        public enum Type {
            APP,
            USER
        }

        private final String guid;
        private final String credential;
        private final Resource resource;

        private Entity(String guid, String credential, Resource resource) {
            this.guid = guid;
            this.credential = credential;
            this.resource = resource;
        }

        public String getGuid() {
            return guid;
        }

        public String getCredential() {
            return credential;
        }

        public Resource getResource() {
            return resource;
        }

        @Override
        public String toString() {
            return guid;
        }
    }
}
