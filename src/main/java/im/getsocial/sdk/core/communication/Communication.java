/*
 * Describes one request to the server and carries it out, either as an HTTP call through
 * HttpURLConnection or as a WAMP remote call, then keeps the response code and body for the caller
 * to read. Callers set the method, headers, body, cache flags and an observer, then call run(),
 * which checks the URL, may answer from Cache, and otherwise goes through communicate().
 * communicate() checks connectivity and SDK initialisation before choosing the HTTP or WAMP path,
 * and both paths end by calling the observer's complete or failure callback. Subclasses supply
 * getUrl(); for WAMP requests the same string is handed to the RPC call.
 */
package im.getsocial.sdk.core.communication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic class that holds all data relating to an HTTP request, allows to communicate and retrieve the response.
 */
public abstract class Communication implements Runnable {

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }
    protected static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Passed to setConnectTimeout, and READ_TIMEOUT to setReadTimeout; both take milliseconds, so
     * each is 8192 ms.
     */
    protected static final int CONNECTION_TIMEOUT = 8 * 1024;
    protected static final int READ_TIMEOUT = 8 * 1024;
    /**
     * Shared by all instances and bumped in the constructor to number the log tags.
     */
    private static int count = 0;
    protected String tag;
    private Method method = Method.GET;
    private Map<String, String> headers = new HashMap<String, String>();
    private String requestBody;
    private CommunicationObserver observer;
    /**
     * When true, run() tries the cache before the network; forceRefresh() can clear it.
     */
    protected boolean preferCache = false;
    /**
     * tryCache() only reads the cache while this is true.
     */
    private boolean useCacheRead = true;
    /**
     * Set by run() to whether the latest result came from tryCache(); forceRefresh() only acts
     * when it is true.
     */
    private boolean responseCameFromCache;
    /**
     * Only honoured for responses with code 200, see shouldCache().
     */
    private boolean shouldCache = false;
    private boolean WAMPRequest = false;
    protected int responseCode;
    private String responseMessage;
    private byte[] responseBody;
    /**
     * Once set by forceRefresh() it stays true, since nothing in this class clears it.
     */
    private boolean refresh;
    /**
     * Memoised parse of responseBody, cleared at the start of each run().
     */
    private JsonObject responseBodyAsJSONObject;

    public Method getMethod() {
        return method;
    }

    public abstract String getUrl();

    public String getRequestBody() {
        return requestBody;
    }

    protected void setMethod(Method method) {
        this.method = method;
    }

    public void setHeader(String header, String value) {
        headers.put(header, value);
    }

    public void setRequestBody(String data) {
        requestBody = data;
    }

    public void setObserver(CommunicationObserver observer) {
        this.observer = observer;
    }

    public void setPreferCache(boolean preferCache) {
        this.preferCache = preferCache;
    }

    /**
     * Note: if cache is disabled, then it will always perform request even though there is existing response in cache
     */
    public void setUseCacheRead(boolean useCacheRead) {
        this.useCacheRead = useCacheRead;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    /**
     * Decodes with the platform default charset, unlike getResponseBodyAsJSONObject which uses
     * UTF-8; a missing body yields the fixed text instead of null.
     */
    public String getResponseBodyAsString() {
        if (responseBody == null) {
            return "Communications Error";
        }
        return new String(responseBody);
    }

    public JsonObject getResponseBodyAsJSONObject() throws ParsingException {
        // Parsed on the first call after each run; later calls return the same object.
        if (responseBodyAsJSONObject == null) {
            try {
                String responseString = new String(responseBody, "UTF-8");
                // getAsJsonObject throws IllegalStateException when the body is valid JSON but not
                // an object, for example an array.
                responseBodyAsJSONObject = GsonHelper.parse(responseString).getAsJsonObject();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new ParsingException(e);
            }
        }
        return responseBodyAsJSONObject;
    }

    /**
     * Tell this request to call WAMP instead of REST-like HTTP request
     */
    public void setWAMPRequest(boolean isWAMPRequest) {
        this.WAMPRequest = isWAMPRequest;
    }

    public boolean isWAMPRequest() {
        return WAMPRequest;
    }

    /**
     * Tries to get the request's response from cache
     */
    public boolean tryCache() {
        // try to load response from the cache (only for GET requests)
        if (method == Method.GET && useCacheRead) {
            try {
                // retrieve response from the cache if found
                responseBody = Cache.getInstance().retrieve(this);
                // run() only stores responses whose code is 200 (see shouldCache()), so a hit is
                // reported as 200.
                responseCode = 200;
                Log.i(tag, "Cache hit for %s", getUrl());
                return true;
            } catch (Cache.NoSuchEntryException exc) {
                Log.i(tag, "Cache miss for %s", getUrl());
            }
        }
        return false;
    }

    /**
     * Communicate with the server
     *
     * @param observer the observer that will be notified on completion
     */
    public void communicate(CommunicationObserver observer) {
        // Checks run in this order so a failure is reported before any network or WAMP work
        // starts; the observer argument, not the field, receives the result.
        if (!Internet.isConnected()) {
            Log.v(tag, "No Internet connectivity.");
            observer.callOnFailure(this);
        } else if (!GetSocial.getInstance().isInitialized()) {
            Log.v(tag, "GetSocial has not been initialised.");
            observer.callOnFailure(this);
        } else if (this.isWAMPRequest()) {
            doWAMPRequest(observer);
        } else {
            doHTTPRequest(observer);
        }
    }

    /**
     * The observer is told of completion whenever a status line was received, including error
     * codes such as 404; failure is reported only when an exception escapes the connect, write or
     * status steps.
     */
    private void doHTTPRequest(final CommunicationObserver observer) {
        boolean success = false;
        Log.i(tag, "Communicating with %s", getUrl());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            connection.setRequestMethod(method.toString());
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoInput(true);
            for (String header : headers.keySet()) {
                connection.addRequestProperty(header, headers.get(header));
            }
            Log.d(tag, connection.getRequestProperties().toString());
            if (requestBody != null && requestBody.length() > 0) {
                Log.d(tag, "Writing " + requestBody.getBytes().length + " bytes to stream.");
                Log.v(tag, requestBody);
                connection.setDoOutput(true);
                // The declared length is the body's byte count in the platform default charset,
                // and fixed-length mode expects exactly that many bytes to be written.
                connection.setFixedLengthStreamingMode(requestBody.getBytes().length);
                Utilities.writeStream(connection.getOutputStream(), requestBody, BUFFER_SIZE);
            }
            // Reading the status sends the request; any exception up to this point lands in the
            // outer catch and is reported as failure.
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            Log.i(tag, responseCode + " " + responseMessage);
            try {
                // HttpURLConnection throws IOException from getInputStream for status 400 and
                // above, so error responses leave responseBody unassigned by this call.
                responseBody = Utilities.readStream(connection.getInputStream());
                Log.d(tag, "Read " + responseBody.length + " bytes");
            } catch (IOException exc) {
                // Timeouts surface as SocketTimeoutException, a subclass of
                // InterruptedIOException, so a slow body read becomes a failure rather than a
                // success with no body.
                if (exc instanceof InterruptedIOException) { // if it's an InterruptedIOException then re-throw it
                    throw exc;
                } else {
                    // the data is probably available in the error stream
                    Log.d(tag, "Nothing to read");
                }
            }

            success = true;
        } catch (Exception e) {
            Log.w(tag, e, e.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The observer is called outside the try, so an exception thrown by a callback is not
        // caught here and turned into a second, failure callback.
        if (success) {
            observer.callOnComplete(this);
        } else {
            observer.callOnFailure(this);
        }
    }

    /**
     * Sends the request body as the WAMP keyword arguments; the observer is called from the
     * listener passed to callRPC.
     */
    private void doWAMPRequest(final CommunicationObserver observer) {
        Log.i(tag, "Communicating with %s", getUrl());
        JsonObject argumentsKw = null;
        if (requestBody != null && requestBody.length() > 0) {
            try {
                // If the body is not valid JSON the error is printed and argumentsKw stays null,
                // so headers are skipped and null is passed to callRPC.
                argumentsKw = GsonHelper.parse(requestBody).getAsJsonObject();
            } catch (ParsingException e) {
                e.printStackTrace();
            }
        } else {
            argumentsKw = new JsonObject();
        }

        if (headers.size() > 0 && argumentsKw != null) {
            // Headers travel inside the arguments under the key "headers", e.g. body {"a":1} with
            // header X: y becomes {"a":1,"headers":{"X":"y"}}.
            final JsonObject wampHeaders = new JsonObject();
            argumentsKw.add("headers", wampHeaders);
            for (String header : headers.keySet()) {
                wampHeaders.addProperty(header, headers.get(header));
            }
        }

        Log.d(tag, "Arguments kw: " + argumentsKw);

        GSWAMPClient.getInstance().callRPC(getUrl(), argumentsKw, new WAMPResultListener(false) {

            @Override
            public void onSuccess(JsonObject argumentsKw) {

                try {
                    Gson gson = GsonHelper.getGson();
                    // The result is re-serialised to bytes so getResponseBodyAsJSONObject can
                    // parse it like an HTTP body; the code is set to 200 so shouldCache() allows
                    // caching.
                    responseBody = gson.toJson(argumentsKw).getBytes();
                    responseCode = 200;
                    observer.callOnComplete(Communication.this);
                } catch (JsonParseException e) {
                    observer.callOnFailure(Communication.this);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(Communication.this);
            }
        });
    }

    /**
     * Sends the next run() to the network when the last result came from cache, by turning off
     * both cache reads; returns whether a refresh has ever been requested on this instance, not
     * only by this call.
     */
    public boolean forceRefresh() {
        if (responseCameFromCache) {
            preferCache = false;
            useCacheRead = false;
            refresh = true;
        }
        return refresh;
    }

    @Override
    public void run() {
        boolean success = false;

        // Per-run state is reset first so a previous cached result or parsed body does not carry
        // over into this run.
        responseCameFromCache = false;
        responseBodyAsJSONObject = null;

        String url = getUrl();
        // Only HTTP URLs are checked; a malformed or null HTTP URL becomes null and is reported as
        // failure below, while a WAMP URL is used as given.
        if (!isWAMPRequest()) {
            try {
                new URL(getUrl());
            } catch (Exception e) {
                url = null;
            }
        }

        if (url != null) {
            if (preferCache) {
                // A cache hit completes with no network call; a miss falls through to
                // communicate().
                success = tryCache();
                responseCameFromCache = success;
            }
            if (success) {
                if (observer != null) {
                    observer.callOnComplete(this);
                }
            } else {
                // if cannot be retrieved from cache, then perform the request
                communicate(new CommunicationObserver(false) {

                    @Override
                    protected void onComplete(Communication communication) {
                        // cache the response (only for successful requests)
                        if (shouldCache() && Cache.isInitialized()) {
                            // Reached only with code 200 and shouldCache set; a completed 404 is
                            // forwarded but not stored.
                            Cache.getInstance().cache(Communication.this);
                        }

                        if (observer != null) {
                            observer.callOnComplete(Communication.this);
                        }
                    }

                    @Override
                    protected void onFailure(Communication communication) {
                        if (observer != null) {
                            observer.callOnFailure(Communication.this);
                        }
                    }
                });
            }
        } else {
            Log.w(tag, "Can't communicate with a null URL");
            if (observer != null) {
                observer.callOnFailure(this);
            }
        }
    }

    public void setShouldCache(boolean value) {
        this.shouldCache = value;
    }

    /**
     * Subclasses may override this to choose which responses get cached; the default needs both
     * the flag and code 200.
     */
    protected boolean shouldCache() {
        return shouldCache && responseCode == 200;
    }

    /**
     * Each instance gets a numbered log tag, e.g. the first one built is "Communication 1" and the
     * second "Communication 2".
     */
    public Communication() {
        tag = "Communication " + ++count;
    }
}
