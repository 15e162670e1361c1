/*
 * Walks the public flow once. It points GetSocial.API at a StubBackend started with port 0, runs
 * init, then a TrackEvent, a Discuss post and a GetDiscussions read, and prints each observer
 * outcome. Every step blocks in waitFor, which idles the Robolectric main looper so callbacks
 * posted there reach the Result observer. The post's target is the app guid read from the Session,
 * so the later steps depend on init succeeding.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.StubBackend;
import com.google.gson.JsonObject;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.operations.GetDiscussions;
import im.getsocial.sdk.core.operations.TrackEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, against the backend stand-in: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Keeps the last callback as a word; volatile so the polling thread sees a value set by a
     * callback on another thread.
     */
    private static class Result extends QueueableOperationObserver {
        volatile String outcome;

        Result() {
            super(false);
        }

        @Override
        protected void onSuccess(OperationBase operation) {
            outcome = "success";
        }

        @Override
        protected void onFailure(OperationBase operation) {
            outcome = "failure";
        }

        @Override
        protected void onQueue(QueueableOperation operation) {
            outcome = "queued";
        }
    }

    /** The app's main thread keeps running while the library works. */
    private static String waitFor(Result result) throws InterruptedException {
        // There is no deadline here, unlike AppHarness.await; the loop ends only when a callback
        // sets outcome.
        while (result.outcome == null) {
            // Idling runs callbacks queued on the main looper; without it, results delivered there
            // would never reach the observer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.outcome;
    }

    private static String run(OperationBase operation) throws InterruptedException {
        Result result = new Result();
        operation.setObserver(result);
        OperationHandler.getInstance().execute(operation);
        return waitFor(result);
    }

    @Test
    public void example() throws Exception {
        // API must be set before init so the session call goes to this backend.
        GetSocial.API = StubBackend.startOn(0).getApi();
        Result init = new Result();
        GetSocial.getInstance().init(RuntimeEnvironment.getApplication(), "example-app", init);
        System.out.println("init: " + waitFor(init));
        // Both Session entries exist only after a successful init, and get would otherwise have
        // nothing to return.
        String app = Session.getInstance().get(Session.Entity.Type.APP).getGuid();
        System.out.println("app: " + app + ", user: " + Session.getInstance().get(Session.Entity.Type.USER).getGuid());

        TrackEvent event = new TrackEvent();
        event.requestBody = new JsonObject();
        event.requestBody.addProperty("event", "example_started");
        System.out.println("track event: " + run(event));

        Discuss discuss = new Discuss();
        discuss.comment = "Hello from the example";
        discuss.target = app;
        System.out.println("post activity: " + run(discuss));

        GetDiscussions feed = new GetDiscussions(null, false, 0, null);
        // activities.get(0) is the newest activity, so this prints the text of the post just made.
        System.out.println("read feed: " + run(feed) + ", newest: " + feed.activities.get(0).getText());
    }
}
