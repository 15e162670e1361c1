/*
 * Exercises the Communication base class against a local HttpServer that counts requests. It
 * covers caching with a preference for the cache, a forced refresh, a 404 with no body, and
 * failure before init. Request supplies only the URL and records onComplete or onFailure. The
 * assertions straight after run expect the observer to have been called by then.
 */
package im.getsocial.sdk.core;

import static im.getsocial.sdk.core.AppHarness.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    /**
     * Static, so one count is shared by every server the class starts.
     */
    private static final AtomicInteger hits = new AtomicInteger();

    private static class Request extends Communication {
        final String url;
        /**
         * Null until the observer fires; true on complete, false on failure.
         */
        Boolean completed;

        Request(String url) {
            this.url = url;
            setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(Communication communication) {
                    completed = true;
                }

                @Override
                protected void onFailure(Communication communication) {
                    completed = false;
                }
            });
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    private static String serve() throws Exception {
        // Port 0 lets the system choose a free port, and the bound port is read back for the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"hit\":" + hits.incrementAndGet() + "}").getBytes();
            // Only the path /missing gets 404 with no body (length -1); every other path gets 200
            // with {"hit":n}. n counts every request, 404s included.
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            exchange.getResponseBody().write(missing ? new byte[0] : body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void cachedGetIsServedFromCacheUntilForcedRefresh() throws Exception {
        String base = serve();
        reset();
        init();
        Request request = new Request(base + "data");
        // shouldCache stores the response, and preferCache lets a stored one be used instead of a
        // new request.
        request.setShouldCache(true);
        request.setPreferCache(true);
        request.run();
        assertEquals(1, request.getResponseBodyAsJSONObject().get("hit").getAsInt());
        // The second run is served from the cache: the body is still hit 1 and the server count
        // stays at 1.
        request.run();
        assertTrue(request.completed);
        assertEquals("{\"hit\":1}", request.getResponseBodyAsString());
        assertEquals(1, hits.get());

        // forceRefresh returns true, and the next run goes to the server, which answers hit 2.
        assertTrue(request.forceRefresh());
        request.run();
        assertEquals(2, request.getResponseBodyAsJSONObject().get("hit").getAsInt());

        Request missing = new Request(base + "missing");
        missing.run();
        // A 404 still counts as completed, not as failure, and the body is null.
        assertTrue(missing.completed);
        assertEquals(404, missing.getResponseCode());
        assertNull(missing.getResponseBody());
    }

    @Test
    public void requestFailsBeforeInit() throws Exception {
        // Without init after reset, the run reports failure.
        reset();
        Request request = new Request(serve() + "data");
        request.run();
        assertFalse(request.completed);
    }
}
