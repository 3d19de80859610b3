package com.soltetia.mmgl;

import com.soltetia.mmgl.webview.JsExtension;

import org.junit.Test;

import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    /** The launcher start loads the default environment and sets the bridge and server going. */
    @Test
    public void startsPageBridgeAndServer() throws Exception {
        String url = page().getLastLoadedUrl();
        System.out.println("MainActivity loaded: " + url);
        assertEquals("https://mobile.example", url);
        assertTrue(page().getJavascriptInterface("JsExtension") instanceof JsExtension);
        // Connecting shows the HTTP server already listens on loopback at the configured port. A
        // refused connection throws and fails the test.
        try (Socket socket = new Socket("127.0.0.1", AppConfig.getHttpPort())) {
            System.out.println("HTTP server answers on 127.0.0.1:" + socket.getPort());
            assertTrue(socket.isConnected());
        }
    }
}
