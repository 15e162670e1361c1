/*
 * Sends requests to the backend at the current GetSocial.API plus a relative URI, either the one
 * passed in or one a subclass builds. setOperation picks both the HTTP method and an operation
 * header from one CRUD value. run refuses to send while the Session lacks an entity the request
 * requires, and fails through the observer instead. The getters pull the code, error code and
 * error message from the JSON response, treating anything absent or unreadable as none.
 */
package im.getsocial.sdk.core.communication;

import com.google.gson.JsonElement;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;

/**
 * A request to the backend: its URL is GetSocial.API followed by buildUri().
 */
public class GetSocialCommunication extends Communication {

    /**
     * Names the operation in a request's headers, and so in a WAMP call's "headers" argument.
     */
    public static final String OPERATION_HEADER = "Operation";

    /**
     * Maps each CRUD verb to its HTTP method: CREATE is POST, READ is GET, UPDATE is PUT and
     * DELETE is DELETE.
     */
    public enum Operation {
        CREATE(Method.POST),
        READ(Method.GET),
        UPDATE(Method.PUT),
        DELETE(Method.DELETE);

        private final Method method;

        Operation(Method method) {
            this.method = method;
        }
    }

    private final String uri;
    /**
     * Empty by default, so run sends without any check; it must not be set to null, because run
     * loops over it.
     */
    private Session.Entity.Type[] sessionRequirements = new Session.Entity.Type[0];
    /**
     * Kept here as well so onMissingSessionRequirements can report failure through the same
     * observer.
     */
    private CommunicationObserver observer;

    public GetSocialCommunication(String uri) {
        this.uri = uri;
    }

    /**
     * For subclasses that override buildUri().
     */
    public GetSocialCommunication() {
        this(null);
    }

    public String buildUri() {
        return uri;
    }

    @Override
    public String getUrl() {
        // Reads GetSocial.API on every call, so changing it affects requests not yet sent.
        return GetSocial.API + buildUri();
    }

    public void setOperation(Operation operation) {
        setMethod(operation.method);
        // The header carries the enum name, for example "UPDATE" alongside a PUT.
        setHeader(OPERATION_HEADER, operation.name());
    }

    @Override
    public void setObserver(CommunicationObserver observer) {
        super.setObserver(observer);
        this.observer = observer;
    }

    public void setSessionRequirements(Session.Entity.Type[] sessionRequirements) {
        this.sessionRequirements = sessionRequirements;
    }

    /**
     * Sends nothing while an entity the request requires is missing from the session.
     */
    @Override
    public void run() {
        // Collects every missing type rather than stopping at the first, so the log names all of
        // them.
        ArrayList<Session.Entity.Type> missingRequirements = new ArrayList<Session.Entity.Type>();
        for (Session.Entity.Type requirement : sessionRequirements) {
            if (!Session.getInstance().has(requirement)) {
                missingRequirements.add(requirement);
            }
        }
        if (missingRequirements.isEmpty()) {
            super.run();
        } else {
            // No request goes out on this path; a subclass may override the method to react
            // differently.
            onMissingSessionRequirements(missingRequirements);
        }
    }

    protected void onMissingSessionRequirements(ArrayList<Session.Entity.Type> missingRequirements) {
        Log.w("Missing from the session: " + missingRequirements);
        if (observer != null) {
            observer.callOnFailure(this);
        }
    }

    /**
     * The "code" of the response body; 0 when there is none.
     */
    public int getApiResponseCode() {
        // For a body of {"code":200} this gives 200; a missing or JSON-null member gives 0.
        JsonElement code = getResponseMember("code", null);
        return code == null ? 0 : code.getAsInt();
    }

    public int getErrorCode() {
        // Reads the nested member: {"error":{"code":42}} gives 42.
        JsonElement code = getResponseMember("error", "code");
        return code == null ? 0 : code.getAsInt();
    }

    public String getErrorMessage() {
        JsonElement message = getResponseMember("error", "message");
        return message == null ? null : message.getAsString();
    }

    private JsonElement getResponseMember(String name, String innerName) {
        try {
            // Any exception, such as a missing body, a non-object body or an absent "error"
            // member, makes the result null.
            JsonElement member = getResponseBodyAsJSONObject().get(name);
            if (innerName != null) {
                member = member.getAsJsonObject().get(innerName);
            }
            // JSON null is treated the same as an absent member.
            return member == null || member.isJsonNull() ? null : member;
        } catch (Exception e) {
            return null;
        }
    }
}
