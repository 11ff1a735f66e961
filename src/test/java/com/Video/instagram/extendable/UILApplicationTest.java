/*
 * Runs UILApplication under Robolectric and sends every https request it makes to a local HTTP
 * server, whose reply each test sets with answer. The tests run StoreCheckTask or AdStatusTask to
 * the end through run, then check the ad status and timeout the application keeps, or the paths
 * the server was asked for. The server thread and the test thread share the static fields below.
 */
package com.Video.instagram.extendable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UILApplicationTest {

    /**
     * The server thread adds to this list while tests read it, hence the copy-on-write list; it is
     * never cleared, so contains also sees paths from earlier tests.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because tests write these and the server thread reads them; until answer is called
     * every reply is an empty 404.
     */
    static volatile int status = 404;
    static volatile String body = "";

    /**
     * Sends the code's https URLs to this server; the factory is set once per JVM, so its port is
     * a system property.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes();
            // For an empty body the length is 0, which HttpServer treats as a chunked reply of any
            // length, not as no body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // A JVM accepts URL.setURLStreamHandlerFactory only once and a second call throws, so the
        // property marks that it is already installed.
        if (System.getProperty("test.port") == null) {
            // Returning null leaves every protocol but https, including the http of the rewritten
            // URL, with its default handler.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The port is read on each connection, so the server started last is used;
                    // getFile keeps path and query, so any https host with
                    // /store/apps/details?id=x arrives here as /store/apps/details?id=x.
                    return new URL("http://127.0.0.1:" + System.getProperty("test.port") + url.getFile()).openConnection();
                }
            });
        }
        System.setProperty("test.port", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * A null developerUrl gives a page with no developer_url meta tag at all.
     */
    static void answer(int code, String developerUrl) {
        status = code;
        body = developerUrl == null ? "<html></html>"
                : "<html><head><meta name=\"appstore:developer_url\" content=\"" + developerUrl + "\"></head></html>";
    }

    /**
     * get waits up to ten seconds for the background work; idling the main looper then runs what
     * the task posted there, such as onPostExecute.
     */
    static void run(AsyncTask<Void, Void, Void> task) throws Exception {
        task.execute().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsFromTheManifestAndInitsOneSignal() throws Exception {
        // appContext is set by onCreate
        assertTrue(UILApplication.appContext instanceof UILApplication);
        assertEquals("com.Video.instagram", UILApplication.appContext.getPackageName());

        // appId is a private static field, so it is read by reflection.
        Field appId = OneSignal.class.getDeclaredField("appId");
        appId.setAccessible(true);
        assertEquals("00000000-0000-4000-8000-000000000000", appId.get(null));
    }

    @Test
    public void storesAdStatusAndTimeout() {
        assertEquals(0, UILApplication.getAdStatus());
        UILApplication.setAdStatus(2);
        assertEquals(2, UILApplication.getAdStatus());

        assertEquals(0, UILApplication.getTimeout());
        UILApplication.setTimeout(3);
        assertEquals(3, UILApplication.getTimeout());
    }

    @Test
    public void vendorDeveloperUrlGivesStatus2AndResetsTimeout() throws Exception {
        UILApplication.setTimeout(2);
        answer(200, "https://vendor.example/dev");
        run(new UILApplication.StoreCheckTask());
        assertTrue(requests.contains("/store/apps/details?id=com.Video.instagram"));
        assertEquals(2, UILApplication.getAdStatus());
        assertEquals(0, UILApplication.getTimeout());
    }

    @Test
    public void otherOrMissingDeveloperUrlGivesStatus1() throws Exception {
        answer(200, "https://other.example/dev");
        run(new UILApplication.StoreCheckTask());
        assertEquals(1, UILApplication.getAdStatus());

        UILApplication.setAdStatus(2);
        answer(200, null);
        run(new UILApplication.StoreCheckTask());
        assertEquals(1, UILApplication.getAdStatus());
    }

    /**
     * Expects a failure from status 2 and timeout 2 to keep status 2 and raise the timeout to 3,
     * and a second failure then to store 3 as the status.
     */
    @Test
    public void failedChecksKeepStatusThenStore3() throws Exception {
        UILApplication.setAdStatus(2);
        UILApplication.setTimeout(2);
        answer(500, null);
        run(new UILApplication.StoreCheckTask());
        assertEquals(2, UILApplication.getAdStatus());
        assertEquals(3, UILApplication.getTimeout());
        run(new UILApplication.StoreCheckTask());
        assertEquals(3, UILApplication.getAdStatus());
    }

    /**
     * From status 0 and timeout 0 a failure is expected to leave both at 0, so the timeout does
     * not grow.
     */
    @Test
    public void failedCheckLeavesStatus0() throws Exception {
        answer(500, null);
        run(new UILApplication.StoreCheckTask());
        assertEquals(0, UILApplication.getAdStatus());
        assertEquals(0, UILApplication.getTimeout());
    }

    @Test
    public void vendorPingReachesAdStatusPathAndSurvivesAnError() throws Exception {
        // An empty developerUrl still yields a page; get would throw if the task failed, so the
        // 500 reply passing shows the error is handled.
        answer(200, "");
        run(new UILApplication.AdStatusTask());
        assertTrue(requests.contains("/ad_status/com.Video.instagram"));

        answer(500, "");
        run(new UILApplication.AdStatusTask());
    }
}
