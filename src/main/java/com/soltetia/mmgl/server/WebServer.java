package com.soltetia.mmgl.server;

import android.content.Context;

import com.soltetia.mmgl.AppConfig;

import java.io.IOException;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server on AppConfig.getHttpPort() that hands each request to serve(Session).
 */
public abstract class WebServer extends NanoHTTPD {

    public WebServer(Context context) {
        // context is not used; the port comes only from AppConfig.
        super(AppConfig.getHttpPort());
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Wraps each NanoHTTPD session so subclasses get the Session helpers.
        return serve(new Session(session));
    }

    public abstract Response serve(Session request);

    /**
     * One request, with a lock its serving thread waits on until the reply is ready.
     */
    public static class Session {
        private final IHTTPSession session;
        private Map<String, String> files;
        private final Object serveLock = new Object();
        /**
         * Set once and never cleared, so a Session is released only once.
         */
        private boolean serveNotified = false;

        Session(IHTTPSession session) {
            this.session = session;
        }

        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        /**
         * Query and form parameters, the first value of each.
         */
        @SuppressWarnings("deprecation")
        public Map<String, String> getParameters() {
            return session.getParms();
        }

        /**
         * NanoHTTPD fills files; for a non-multipart POST, the raw body is stored under
         * "postData".
         */
        public void parseBody(Map<String, String> files) throws IOException, ResponseException {
            this.files = files;
            String type = getHeaders().get("content-type");
            if (type != null) {
                // a body with no declared charset is read as UTF-8, not NanoHTTPD's US-ASCII
                getHeaders().put("content-type", new ContentType(type).tryUTF8().getContentTypeHeader());
            }
            // Must follow the header rewrite, because parsing reads content-type.
            session.parseBody(files);
        }

        /**
         * The POST body read by parseBody.
         */
        public String getBody() {
            return files == null ? null : files.get("postData");
        }

        public void notifyServeLock() {
            synchronized (serveLock) {
                serveNotified = true;
                // Wakes every waiter. The flag lets a later waitServeLock return at once.
                serveLock.notifyAll();
            }
        }

        public boolean isServeNotified() {
            synchronized (serveLock) {
                return serveNotified;
            }
        }

        public void waitServeLock() throws InterruptedException {
            synchronized (serveLock) {
                // The loop guards against spurious wakeups.
                while (!serveNotified) {
                    serveLock.wait();
                }
            }
        }
    }
}
