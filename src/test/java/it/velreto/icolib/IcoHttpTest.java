/*
 * Runs IcoHttp against a local HttpServer, with one handler per case. The handlers give a delayed
 * echo, a reply held back 3 s, a reply whose second half follows its first by 3 s, a chunked reply
 * and a reply cut short. Each test starts a request, polls until GetThreadRunning leaves -1, then
 * checks the response code, message, error code and body. The firstPartSent latch lets a test act
 * once the trickle's first half is out.
 */
package it.velreto.icolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcoHttpTest {

    private HttpServer server;
    /**
     * Counted down by the trickle handler after its first four bytes are flushed. It is fresh for
     * every test, because JUnit creates a new instance per test.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {

        // IcoHttp needs IcoApp set up for its registry and for the application context, whose
        // network state the offline case changes.
        Robolectric.buildActivity(IcoApp.class).setup();

        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            pause(100); // longer than the timeouts would be if they were taken as milliseconds
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            // 3 s is longer than the one-second transfer timeout the slow case sets, so that
            // request times out before any reply.
            pause(3000);
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("late".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.createContext("/trickle", exchange -> {
            // Eight bytes are announced, but only four come before the pause.
            exchange.sendResponseHeaders(200, 8);
            OutputStream body = exchange.getResponseBody();
            body.write("firs".getBytes(StandardCharsets.UTF_8));
            body.flush();
            firstPartSent.countDown();
            pause(3000);
            body.write("rest".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.createContext("/chunked", exchange -> {
            exchange.sendResponseHeaders(200, 0); // no length: the reply is chunked
            exchange.getResponseBody().write("no length".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.createContext("/cut", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("half".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush(); // then the connection is closed with half the announced length
            exchange.close();
        });
        // A cached pool keeps a sleeping handler from holding up the next exchange; the
        // replacement test needs /trickle and /echo served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

    }

    @After
    public void tearDown() {

        // stop(0) closes at once, without waiting for handlers that are still sleeping.
        server.stop(0);

    }

    private static void pause(long millis) {

        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which sleep clears when it throws.
            Thread.currentThread().interrupt();
        }

    }

    private String url(String path) {

        return "http://127.0.0.1:" + server.getAddress().getPort() + path;

    }

    private static void waitFor(IcoHttp http) {

        // Gives up after 10 s, so a stuck request fails the asserts instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (http.GetThreadRunning() == -1 && System.currentTimeMillis() < end) {
            pause(10);
        }

    }

    @Test
    public void postWithDefaultTimeoutsComesBackAsTheServerEchoesIt() {

        IcoHttp http = new IcoHttp();
        http.SetMethod("POST");
        IcoHttp.SetRequestData(http.GetJID(), ByteBuffer.wrap("ciao".getBytes(StandardCharsets.UTF_8)));

        http.Request(url("/echo"));
        waitFor(http);

        assertEquals(200, http.GetResponseCode());
        assertEquals("OK", http.GetResponseMessage());
        assertEquals(0, http.GetErrorCode());
        assertArrayEquals("ciao".getBytes(StandardCharsets.UTF_8), http.GetResponse());
        assertFalse(IcoHttp.IsDisabledSSLCertificateChecking()); // server certificates are checked

    }

    @Test
    public void replyWithoutLengthComesWholeAndOneCutShortFails() {

        IcoHttp http = new IcoHttp();
        http.Request(url("/chunked"));
        waitFor(http);
        assertEquals(0, http.GetErrorCode());
        assertArrayEquals("no length".getBytes(StandardCharsets.UTF_8), http.GetResponse());

        // The same IcoHttp is reused, and this request's outcome replaces the first one's.
        http.Request(url("/cut"));
        waitFor(http);
        // 0 means the request has finished, here by failing: the server closed after 4 of the 8
        // announced bytes, and this must count as a connection failure, not a short body.
        assertEquals(0, http.GetThreadRunning());
        assertEquals(2, http.GetErrorCode());
        assertEquals("CONNECTION FAILED", http.GetResponseMessage());

    }

    @Test
    public void requestWhileOneRunsTakesItsPlace() throws Exception {

        Throwable[] uncaught = {null};
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on any thread that has no handler of its own, so a failure in
        // the replaced request's thread is seen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);

        IcoHttp http = new IcoHttp();
        // With a one-second transfer timeout, the trickle's 3 s gap makes the first request time
        // out.
        http.SetDataTransferTimeout(1);
        http.Request(url("/trickle"));
        firstPartSent.await(10, TimeUnit.SECONDS);
        // Issued while the first request is mid-body. The code, error and body read next are
        // expected to be this request's.
        http.Request(url("/echo"));
        waitFor(http);
        assertEquals(200, http.GetResponseCode());
        assertEquals(0, http.GetErrorCode());

        // Waits for leftover threads whose class is named RequestThread to end after their
        // timeout. The checks below then require that they neither threw nor overwrote the error
        // code with the timeout's 1.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("RequestThread")) {
                thread.join(10000); // the first request times out
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(uncaught[0]);
        assertEquals(0, http.GetErrorCode());

    }

    @Test
    public void failedRequestsGiveTheirErrorCodeAndMessage() throws Exception {

        IcoHttp slow = new IcoHttp();
        // A one-second timeout against a server that stays silent for 3 s gives error 1.
        slow.SetDataTransferTimeout(1);
        slow.Request(url("/slow"));
        waitFor(slow);
        assertEquals(1, slow.GetErrorCode());
        assertEquals("REQUEST TIMEOUT", slow.GetResponseMessage());

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that refuses connections unless
        // something reuses it first.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        IcoHttp refused = new IcoHttp();
        refused.Request("http://127.0.0.1:" + closedPort + "/");
        waitFor(refused);
        assertEquals(2, refused.GetErrorCode());
        assertEquals("CONNECTION FAILED", refused.GetResponseMessage());

        IcoHttp aborted = new IcoHttp();
        aborted.Request(url("/trickle"));
        firstPartSent.await(10, TimeUnit.SECONDS);
        // Aborting after the first half arrives is expected to give error 2 with its own message,
        // not the timeout's.
        aborted.Abort();
        waitFor(aborted);
        assertEquals(2, aborted.GetErrorCode());
        assertEquals("REQUEST ABORTED", aborted.GetResponseMessage());

        Context context = IcoApp.iMain_GetApplicationContext();
        // With no active network, the request must fail before returning, so no polling happens
        // before the checks.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IcoHttp offline = new IcoHttp();
        offline.Request(url("/echo"));
        assertEquals(0, offline.GetThreadRunning());
        assertEquals(2, offline.GetErrorCode());
        assertEquals("CONNECTION FAILED", offline.GetResponseMessage());

    }

}
