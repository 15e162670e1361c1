/*
 * Test support shared by the SDK tests. reset starts one StubBackend per JVM and clears the
 * GetSocial and Session singletons. init and execute drive the SDK and block until the observer
 * reports, and await polls the Robolectric main looper with a deadline. Tests call reset first and
 * then init, because most operations need the app and user that init puts in the Session. Outcome
 * records success, failure or queuing, so a queued operation can be told apart from a finished
 * one.
 */
package im.getsocial.sdk.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.StubBackend;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.QueueableOperation;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Starts the backend stand-in once, and runs the library as an app does: init, execute, wait. */
public class AppHarness {

    /**
     * Created on the first reset and kept for the whole run, so data from earlier tests stays in
     * it; tests read its maps directly.
     */
    static StubBackend backend;

    /** A fresh SDK (no session, not initialised) pointed at the backend stand-in. */
    static StubBackend reset() throws Exception {
        if (backend == null) {
            backend = StubBackend.startOn(0);
        }
        // Disconnects the WAMP client before dropping the singletons, so no connection from an
        // earlier test carries over.
        GSWAMPClient.getInstance().disconnect();
        for (Class<?> singleton : new Class<?>[]{GetSocial.class, Session.class}) {
            // Nulls the private static field named "instance" by reflection; both classes must
            // declare it or this throws NoSuchFieldException.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Set on every reset, so a test that pointed API elsewhere gets the backend back for the
        // next one.
        GetSocial.API = backend.getApi();
        return backend;
    }

    /** An API address where nothing listens. */
    static String deadApi() throws Exception {
        // Binds an ephemeral port and closes it at once, so the returned address has no listener
        // and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    static Outcome init() {
        Outcome outcome = new Outcome();
        GetSocial.getInstance().init(RuntimeEnvironment.getApplication(), "app-key", outcome);
        outcome.await();
        return outcome;
    }

    static Outcome execute(OperationBase operation) {
        Outcome outcome = new Outcome();
        operation.setObserver(outcome);
        OperationHandler.getInstance().execute(operation);
        outcome.await();
        return outcome;
    }

    static String guid(Session.Entity.Type type) {
        return Session.getInstance().get(type).getGuid();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails instead of hanging: a wait begun at time t fails at the first check at or
            // after t+10000 ms.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause lets worker threads make progress between looper idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static class Outcome extends QueueableOperationObserver {

        /**
         * Boxed so null means no answer yet, then true or false.
         */
        volatile Boolean success;
        /**
         * Kept separate because a queued operation reports neither success nor failure before
         * await returns.
         */
        volatile boolean queued;

        Outcome() {
            super(false);
        }

        void await() {
            // Returns on the first of success, failure or queuing.
            AppHarness.await(() -> success != null || queued);
        }

        @Override
        protected void onSuccess(OperationBase operation) {
            success = true;
        }

        @Override
        protected void onFailure(OperationBase operation) {
            success = false;
        }

        @Override
        protected void onQueue(QueueableOperation operation) {
            queued = true;
        }
    }
}
