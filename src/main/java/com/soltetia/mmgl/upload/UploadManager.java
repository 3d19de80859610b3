package com.soltetia.mmgl.upload;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.network.NetworkQueue;
import com.soltetia.mmgl.utils.ApkUtil;
import com.soltetia.mmgl.utils.BatteryUtil;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.LogUtil;
import com.soltetia.mmgl.utils.MemoryUtil;
import com.soltetia.mmgl.utils.SystemUtil;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.model.AppData;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * upload manager
 * 1. fetch install data from the OpenInstall sdk and pass it to the web page
 * 2. report errors and device status to the server
 */
public class UploadManager {
    private static UploadManager instance;

    public synchronized static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    public void fetchInstallData() {
        //获取安装参数
        OpenInstall.getInstall(new AppInstallAdapter() {
            @Override
            public void onInstall(AppData appData) {
                //获取渠道
                String channelCode;
                if(TextUtils.isEmpty(appData.getChannel())){
                    channelCode = "null";
                } else {
                    channelCode = appData.getChannel();
                }
                //获取自定义数据
                String json;
                if (appData.getData() == null || appData.getData().length() <= 2 || !appData.getData().startsWith("{")) {
                    json = String.format("{\"channelCode\":\"%s\"}", channelCode);
                } else {
                    String other = appData.getData().substring(1);
                    json = String.format("{\"channelCode\":\"%s\",", channelCode) + other;
                }

                json = json.replaceAll("\"", "\\\\\"");
                LogUtil.logDebugMessage("OpenInstall", "notifyWebView data = " + json);

                //通知web
                AppController.getInstance().sendEvent("openInstall", json);
            }
        });
    }

    public void reportError(String error) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.example/padApp/record",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.logDebugMessage("UploadManager", "reportError receive data:" + response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logError("UploadManager", "reportError receive error:" + Log.getStackTraceString(error));
                    }
                }) {
            /**
             * Builds the request body as escaped JSON wrapped in {"json":"..."}
             *
             * @return request body bytes, or null on failure
             */
            @Override
            public byte[] getBody() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("hostApp", "app");
                    jsonObject.put("versionName", ApkUtil.getAppVersionName());
                    jsonObject.put("deviceID", SystemUtil.getSerialNumber());
                    jsonObject.put("deviceModel", Build.MODEL);
                    jsonObject.put("clubName", SystemUtil.getClubName());
                    jsonObject.put("error", error);

                    //{"json":"DATA"} here data is escaped
                    String content = "{\"json\":\"DATA\"}".replace("DATA", jsonObject.toString().replace("\\", "\\\\").replace("\"", "\\\""));
                    LogUtil.logDebugMessage("UploadManager", "reportError getBody:" + content);
                    return content.getBytes("utf-8");
                } catch (Exception e) {
                    LogUtil.logError("UploadManager", "reportError getBody error:" + Log.getStackTraceString(e));
                }

                return null;
            }
        };
        NetworkQueue.getInstance().addRequest(jsonRequest);
    }

    public void uploadStats() {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.example/padApp/record",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.logDebugMessage("UploadManager", "UploadManager receive data:" + response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logError("UploadManager", "UploadManager receive error:" + Log.getStackTraceString(error));
                    }
                }) {
            /**
             * Builds the request body as escaped JSON wrapped in {"json":"..."}
             *
             * @return request body bytes, or null on failure
             */
            @Override
            public byte[] getBody() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("hostApp", "app");
                    jsonObject.put("versionName", ApkUtil.getAppVersionName());
                    jsonObject.put("deviceID", SystemUtil.getSerialNumber());
                    jsonObject.put("deviceModel", Build.MODEL);
                    jsonObject.put("clubName", SystemUtil.getClubName());
                    jsonObject.put("phoneNumber", SystemUtil.getPhoneNumber());

                    jsonObject.put("runningTime", AppController.getInstance().getRunningTime());
                    jsonObject.put("backgroundTime", AppController.getInstance().getBackgroundTime());

                    jsonObject.put("batteryLevel", BatteryUtil.getBatteryLevel());
                    jsonObject.put("chromeVersion", AppController.getInstance().getChromeVersion());
                    jsonObject.put("usbDebug", SystemUtil.isAdbEnabled());
                    jsonObject.put("address", AppController.getInstance().getLocation());
                    jsonObject.put("networkDelay", AppController.getInstance().getNetworkDelay());

                    jsonObject.put("memoryAvailable", MemoryUtil.getAvailableMemory(ContextHolder.getAppContext())/1024L + "K");
                    if (AppController.getInstance().isX5Core()) {
                        jsonObject.put("isX5Core", AppController.getInstance().getX5Core());
                    }

                    ArrayList<String> processCpuUsage = MemoryUtil.getProcessCpuUsage();

                    if (processCpuUsage.size() != 3) {
                        jsonObject.put("cpuUsage", "error");
                    } else {
                        jsonObject.put("vss", processCpuUsage.get(1));
                        jsonObject.put("rss", processCpuUsage.get(2));
                        jsonObject.put("cpuUsage", processCpuUsage.get(0));
                    }

                    //{"json":"DATA"} here data is escaped
                    String content = "{\"json\":\"DATA\"}".replace("DATA", jsonObject.toString().replace("\\", "\\\\").replace("\"", "\\\""));
                    LogUtil.logDebugMessage("UploadManager", "UploadManager getBody:" + content);
                    return content.getBytes("utf-8");
                } catch (Exception e) {
                    LogUtil.logError("UploadManager", "UploadManager getBody error:" + Log.getStackTraceString(e));
                }

                return null;
            }
        };
        NetworkQueue.getInstance().addRequest(jsonRequest);
    }

}
