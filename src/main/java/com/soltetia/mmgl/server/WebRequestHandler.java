package com.soltetia.mmgl.server;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.soltetia.mmgl.utils.CipherUtil;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.LogUtil;
import com.soltetia.mmgl.webview.CustomX5WebView;
import com.tencent.smtt.sdk.ValueCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP web requests handler
 */
public class WebRequestHandler extends WebServer {
    private CustomX5WebView webView;
    private Handler handler;

    public WebRequestHandler(CustomX5WebView webView) {
        super(ContextHolder.getAppContext());
        this.webView = webView;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param param message passed to the page's onReceivedMessage; a JSON object or array is
     *              passed as that value, any other text is passed as a string
     * @return script calling onReceivedMessage
     */
    private String buildJsCall(String param) {
        return "onReceivedMessage(" + toJsArgument(param)  + ")";
    }

    private String toJsArgument(String param) {
        if (param == null) {
            return "null";
        }
        try {
            Object value = new JSONTokener(param).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value.toString();
            }
        } catch (JSONException e) {
            // not JSON, passed as a string below
        }
        return JSONObject.quote(param);
    }

    /**
     * Passes the request body to the page, waits for the page's reply and returns it.
     * When a non-empty deviceid parameter is present, the encoded device id is returned instead.
     */
    @Override
    public Response serve(Session request) {
        String deviceId = "";
        // Each request has its own body and response: NanoHTTPD serves requests on several threads.
        final String[] response = {""};
        try {
            HashMap<String, String> files = new HashMap<String, String>();
            Map<String, String> headers = request.getHeaders();

            for (Map.Entry<String, String> entry : request.getParameters().entrySet() ) {
                LogUtil.logDebugMessage("MmglWebServer", "Key = " + entry.getKey() + ", Value = " + entry.getValue());

                if (entry.getKey().equalsIgnoreCase("deviceid")) {
                    if (!TextUtils.isEmpty(entry.getValue())) {
                        deviceId = entry.getValue();
                    }
                }
            }

            request.parseBody(files);
            final String requestBody = request.getBody();

            String senderIP = headers.get("http-client-ip");
            LogUtil.logDebugMessage("MmglWebServer", "MmglWebServer received request from: " + senderIP);
            LogUtil.logDebugMessage("MmglWebServer", "MmglWebServer received body : " + requestBody);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(buildJsCall(requestBody), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            response[0] = value;
                            LogUtil.logDebugMessage("MmglWebServer", "evaluateJavascript onReceiveValue=" + value);
                            // notify the serve thread
                            request.notifyServeLock();
                        }
                    });
                }
            });

            if (!request.isServeNotified()) {
                LogUtil.logDebugMessage("MmglWebServer", "MmglWebServer mServeLock.wait start...");
                request.waitServeLock();
                LogUtil.logDebugMessage("MmglWebServer", "MmglWebServer mServeLock.wait end...");
            } else {
                LogUtil.logError("MmglWebServer", "MmglWebServer no need wait...");
            }

        } catch (Exception e) {
            LogUtil.logError("MmglWebServer", "MmglWebServer server error:" + Log.getStackTraceString(e));
            response[0] = Log.getStackTraceString(e);
        }

        LogUtil.logDebugMessage("MmglWebServer", "MmglWebServer return response...\n\n\n\n");
        if (!TextUtils.isEmpty(deviceId)) {
            response[0] = new String(CipherUtil.encode(deviceId.getBytes()));
        }

        return WebServer.newFixedLengthResponse(
                Response.Status.OK,
                "text/plain",
                response[0]);
    }
}
