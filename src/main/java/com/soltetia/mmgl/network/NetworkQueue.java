package com.soltetia.mmgl.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.soltetia.mmgl.utils.ContextHolder;

/**
 * Process-wide singleton holding the app's single Volley request queue.
 */
public class NetworkQueue {
    private static NetworkQueue instance = null;
    private final RequestQueue requestQueue;

    private NetworkQueue() {
        // Uses the app context so the queue is not tied to any activity. It is built once, on the
        // first getInstance.
        requestQueue = Volley.newRequestQueue(ContextHolder.getAppContext());
    }

    public static synchronized NetworkQueue getInstance() {
        if (instance == null) {
            instance = new NetworkQueue();
        }
        return instance;
    }

    public void addRequest(Request<?> request) {
        requestQueue.add(request);
    }
}
