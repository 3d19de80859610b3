package com.soltetia.mmgl;

import android.os.Looper;
import android.webkit.ValueCallback;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

public class WebRequestHandlerTest extends AppTestBase {

    /**
     * A cached pool gives each send its own thread, so two requests can block on the server at the
     * same time.
     */
    private final ExecutorService client = Executors.newCachedThreadPool();

    /** POSTs body to the app's server; the future gives the reply. */
    private Future<String> send(String query, String type, String body) {
        return client.submit(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + AppConfig.getHttpPort() + "/" + query).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            // The body is encoded in the charset named after "charset=", or in UTF-8 when there is
            // none, so the server only reads it back correctly if it decodes by the declared
            // charset.
            c.getOutputStream().write(body.getBytes(type.contains("charset=") ? type.split("charset=")[1] : "UTF-8"));
            // This call blocks until the server replies, which it does only after the page
            // answers; a failed assert surfaces from Future.get as an ExecutionException.
            assertEquals(200, c.getResponseCode());
            assertEquals("text/plain", c.getContentType());
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        });
    }

    /** POSTs body, answers the page's onReceivedMessage(js) call, returns the reply. */
    private String post(String query, String type, String body, String js, String answer) throws Exception {
        Future<String> reply = send(query, type, body);
        // Polls for up to 200 × 25 ms = 5 s. Idling the main looper runs the evaluateJavascript
        // that the server thread posted there.
        for (int i = 0; i < 200 && !js.equals(page().getLastEvaluatedJavascript()); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Fails here when the script never ran, rather than hanging in reply.get.
        assertEquals(js, page().getLastEvaluatedJavascript());
        // Answering through the captured callback releases the server thread that waits on it.
        page().getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return reply.get(10, TimeUnit.SECONDS);
    }

    /**
     * A JSON body reaches the page as an object, plain text as a string; each reply is the page's answer.
     * A body is read as UTF-8 unless it declares its charset.
     */
    @Test
    public void passesBodyToPageAndReturnsItsAnswer() throws Exception {
        assertEquals("\"pong\"", post("", "application/json", "{\"msg\":\"你好\"}",
                "onReceivedMessage({\"msg\":\"你好\"})", "\"pong\""));
        assertEquals("hi", post("", "text/plain; charset=GBK", "你好", "onReceivedMessage(\"你好\")", "hi"));
    }

    /** A non-empty deviceid is answered with the encoded id; an empty one leaves the page's answer. */
    @Test
    public void answersDeviceIdEncoded() throws Exception {
        // The page's answer "x" is dropped and the encoded id is sent instead.
        assertEquals("YWJjMTIz", post("?deviceid=abc123", "text/plain", "a", "onReceivedMessage(\"a\")", "x"));
        assertEquals("y", post("?deviceid=", "text/plain", "b", "onReceivedMessage(\"b\")", "y"));
    }

    /** Two requests served at once each reach the page with their own body and get their own answer. */
    @Test
    public void concurrentRequestsKeepTheirOwnBodyAndAnswer() throws Exception {
        Future<String> a = send("", "text/plain", "a"), b = send("", "text/plain", "b");
        // both server threads have handed their call to the page and wait for its answer
        while (Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getState() == Thread.State.WAITING
                && Arrays.toString(t.getValue()).contains("waitServeLock")).count() < 2) {
            Thread.sleep(25);
        }
        Map<String, ValueCallback<String>> calls = new HashMap<>();
        // Tasks run one at a time so that the last evaluated script and its callback are captured
        // before the next task replaces them. At most 50 tasks are run.
        for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            calls.put(page().getLastEvaluatedJavascript(), page().getLastEvaluatedJavascriptCallback());
        }
        // Answers go in a fixed order, whatever order the requests arrived in, so each reply must
        // follow its own callback.
        calls.get("onReceivedMessage(\"a\")").onReceiveValue("ra");
        calls.get("onReceivedMessage(\"b\")").onReceiveValue("rb");
        assertEquals("ra", a.get(10, TimeUnit.SECONDS));
        assertEquals("rb", b.get(10, TimeUnit.SECONDS));
    }

    /** Stopping the activity stops the server. */
    @After
    @Override
    public void stopApp() {
        // Interrupts any send still waiting, so no client thread outlives the test.
        client.shutdownNow();
        super.stopApp();
        // Once the app has stopped, the port must refuse connections.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", AppConfig.getHttpPort()).close());
    }
}
