/*
 * Connects app code to the WeChat Open SDK for login, sharing, payment and mini-program launch,
 * and reports outcomes through AppController.sendEvent under the action names wxlogin, wxshare and
 * wxpay. Login runs as a chain: login sends an auth request, reuses a live token or refreshes it.
 * onResp passes the auth code to requestAccessToken, whose Volley response stores tokens in
 * AccountManager and calls fetchUserInfo, which saves the profile and emits the result. Event
 * payloads are JSON strings with their quotes already backslash-escaped. SDK results reach onReq
 * and onResp only when handleIntent is given the incoming intent.
 */
package com.soltetia.mmgl.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.network.NetworkQueue;
import com.soltetia.mmgl.ui.ToastUtils;
import com.soltetia.mmgl.utils.BitmapUtil;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.CipherUtil;
import com.soltetia.mmgl.utils.LogUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton, so the IWXAPI registration in the constructor happens once per
 * process.
 */
public class WxLoginProxy implements IWXAPIEventHandler {
    private static WxLoginProxy instance = null;
    private IWXAPI api = null;

    public interface LoginListener {
        void onSuccess();

        void onError(String error);
    }

    /**
     * Optional; every use below checks it for null first.
     */
    private LoginListener listener;

    /**
     * The app id is registered with the SDK here, before any sendReq can run, because every public
     * method reaches api only through this instance.
     */
    private WxLoginProxy() {
        api = WXAPIFactory.createWXAPI(ContextHolder.getAppContext(), "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    public static synchronized WxLoginProxy getInstance() {
        if (instance == null) {
            instance = new WxLoginProxy();
        }
        return instance;
    }

    /**
     * Wraps the profile JSON from AccountManager as the string-valued message of a code-0 result.
     * Example: a profile {"sex":1} becomes {\"code\":0,\"message\":\"{\\\"sex\\\":1}\"}, so one
     * quote turns into three backslashes plus a quote, and one backslash turns into four.
     */
    private String buildLoginResultJson() {
        String userInfo = AccountManager.getInstance().getUserInfoJson();
        // Plain replace keeps a '$' or '\' in the user's data as it is: the data is escaped as a
        // JSON string inside the JS string that sendEvent builds.
        userInfo = userInfo.replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\"");
        // In Java source each \\\" here is one backslash and one quote, so the template already
        // carries the outer layer of escaping.
        String json = "{\\\"code\\\":0,\\\"message\\\":\\\"DATA\\\"}";

        json = json.replace("DATA", userInfo);
        return json;
    }

    /**
     * Uses the caller's bitmap without recycling it; otherwise it loads share_logo.png from
     * assets, and recycles that temporary bitmap after conversion because nothing else holds it.
     * Returns null when the asset cannot be loaded.
     */
    private byte[] getThumbData(Bitmap thumb) {
        if (thumb != null) {
            return BitmapUtil.toThumbData(thumb);
        } else {
            Bitmap temp = BitmapUtil.loadFromAssets(ContextHolder.getAppContext(), "share_logo.png");
            if (temp != null) {
                byte[] thumbData = BitmapUtil.toThumbData(temp);
                temp.recycle();
                return thumbData;
            } else {
                return null;
            }
        }
    }

    /**
     * The intent WeChat delivers must be passed here so that the SDK calls onReq or onResp on this
     * instance.
     */
    public void handleIntent(Intent intent) {
        api.handleIntent(intent, this);
    }

    /**
     * Three cases. Status 0 sends a SendAuth request whose answer comes back in onResp. A stored
     * token that expires later than now emits the saved profile without any network call.
     * Otherwise refreshAccessToken runs. Example: status 1 with expiresAt 0 always refreshes.
     */
    public void login() {
        LogUtil.logDebug("WxLoginProxy -- login");
        if (AccountManager.getInstance().getLoginStatus() == 0) {
            LogUtil.logDebug("首次登录微信");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo,snsapi_contact,snsapi_friend,snsapi_message";
            req.state = "none";
            api.sendReq(req);
        } else if (AccountManager.getInstance().getExpiresAt() > System.currentTimeMillis()) {
            LogUtil.logDebug("微信登录access_token没有过期，无需重新登录");
            String result = buildLoginResultJson();
            AppController.getInstance().sendEvent("wxlogin", result);
        } else {
            LogUtil.logDebug("微信登录access_token已过期，需重新登录");
            refreshAccessToken();
        }
    }

    /**
     * Only local state is cleared; no request is sent to WeChat.
     */
    public void logout() {
        AccountManager.getInstance().clear();
    }

    /**
     * Always targets the release build; a null or empty path leaves req.path unset.
     */
    public void launchMiniProgram(String userName, String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;  // 填小程序原始id
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        if (!TextUtils.isEmpty(path)) {
            req.path = path;                  ////拉起小程序页面的可带参路径，不填默认拉起小程序首页
        }
        api.sendReq(req);
    }

    /**
     * Exchanges the one-time code from a successful SendAuth response for tokens. The first %s is
     * filled with the string CipherUtil.decode returns for the embedded text. Any missing key
     * among access_token, refresh_token, openid, unionid and expires_in throws, and the wxlogin
     * event then carries code 1; a network failure gives code 2.
     */
    public void requestAccessToken(String code) {
        String authDecode = new String(CipherUtil.decode("VyRG+Md/yeikSfVk4MgCqe/sVGIeNAGPFHBGhvxwgbXV2QgSm56tNhk6E8zJNAfGzh9NIFhgPHWqmhga4j+2Cc2tdNQWk3w/1bweLygUq7xBoPQ+i2lejlIxLX7vS2anYiXNStVTicBgVS9T4XiDLTM5dIZ57qaItv0dmIczR+3=".getBytes()));
        String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=%s&code=%s&grant_type=authorization_code", authDecode, code);
        LogUtil.logDebug("getAccessToken");
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    LogUtil.logDebugMessage("WxLoginProxy", "getAccessToken response received");
                    AccountManager.getInstance().setAccessToken(jsonObject.getString("access_token"));
                    AccountManager.getInstance().setRefreshToken(jsonObject.getString("refresh_token"));
                    AccountManager.getInstance().setOpenId(jsonObject.getString("openid"));
                    AccountManager.getInstance().setUnionId(jsonObject.getString("unionid"));
                    int expiresIn = jsonObject.getInt("expires_in");
                    // A non-positive expires_in keeps the earlier expiresAt. Example: expires_in
                    // 3600 gives now plus 3,600,000 ms.
                    if (0 < expiresIn) {
                        AccountManager.getInstance().setExpiresAt(expiresIn * 1000 + System.currentTimeMillis());
                    }
                    // The tokens set above are still only in memory; they reach storage only when
                    // saveUserInfo calls save. If the profile fetch fails, they are lost on
                    // restart.
                    fetchUserInfo();
                } catch (Exception e) {
                    LogUtil.logError("WxLoginProxy", "getAccessToken, error:" + Log.getStackTraceString(e));
                    sendCallback("wxlogin", 1, "登录异常，获取用户信息失败，请稍后再试");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logError("WxLoginProxy", "getAccessToken, onErrorResponse:" + Log.getStackTraceString(volleyError));
                sendCallback("wxlogin", 2, "登录失败，请检查网络后重试");
            }
        });
        NetworkQueue.getInstance().addRequest(jsonRequest);
    }

    /**
     * Uses the stored refresh token. Only access_token, refresh_token and expires_in are read from
     * the response, so openId and unionId keep their stored values. A network failure reports code
     * 6.
     */
    public void refreshAccessToken() {
        String url = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", "YOUR_WECHAT_APP_ID", AccountManager.getInstance().getRefreshToken());
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    LogUtil.logDebugMessage("WxLoginProxy", "refreshToken response received");
                    AccountManager.getInstance().setAccessToken(jsonObject.getString("access_token"));
                    AccountManager.getInstance().setRefreshToken(jsonObject.getString("refresh_token"));
                    int expiresIn = jsonObject.getInt("expires_in");
                    if (0 < expiresIn) {
                        AccountManager.getInstance().setExpiresAt(expiresIn * 1000 + System.currentTimeMillis());
                    }
                    fetchUserInfo();
                } catch (Exception e) {
                    LogUtil.logError("WxLoginProxy", "refreshToken, error:" + Log.getStackTraceString(e));
                    // After logout, loginStatus is 0, so login sends a new SendAuth request
                    // instead of coming back to refresh.
                    getInstance().logout();
                    getInstance().login();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logError("WxLoginProxy", "refreshToken, onErrorResponse:" + Log.getStackTraceString(volleyError));
                sendCallback("wxlogin", 6, "登录失败，请检查网络后重试");
            }
        });
        NetworkQueue.getInstance().addRequest(jsonRequest);
    }

    /**
     * Reads the access token and openid that the previous token step stored. Success emits the
     * full profile through buildLoginResultJson; a parse failure reports code 3 and a network
     * failure code 4.
     */
    public void fetchUserInfo() {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + AccountManager.getInstance().getAccessToken() + "&openid=" + AccountManager.getInstance().getOpenId();
        JsonObjectRequest jRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                LogUtil.logDebugMessage("WxLoginProxy", "refreshUserInfo response=" + jsonObject.toString());
                if (saveUserInfo(jsonObject)) {
                    String result = buildLoginResultJson();
                    AppController.getInstance().sendEvent("wxlogin", result);
                } else {
                    sendCallback("wxlogin", 3, "登录失败,用户信息解析异常，请稍后再试");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logError("WxLoginProxy", "refreshUserInfo, onErrorResponse:" + Log.getStackTraceString(volleyError));
                sendCallback("wxlogin", 4, "获取用户信息失败，请检查网络后重试");
            }
        });
        NetworkQueue.getInstance().addRequest(jRequest);
    }

    /**
     * The message is inserted without escaping, and every caller here passes a fixed literal with
     * no quote or backslash. Example: code 2 yields {\"code\":2,\"message\":\"...\"} in escaped
     * form.
     */
    private void sendCallback(String action, int code, String message) {
        String result = "{\\\"code\\\":" + code + ",\\\"message\\\":\\\"" + message + "\\\"}";
        AppController.getInstance().sendEvent(action, result);
    }

    /**
     * All three fields are read before any setter runs, so a missing key leaves AccountManager
     * unchanged. On success, loginStatus becomes 1 and save persists the profile together with the
     * tokens stored earlier.
     */
    private boolean saveUserInfo(JSONObject jsonObject) {
        try {
            String nickName = jsonObject.getString("nickname");
            String headUrl = jsonObject.getString("headimgurl");
            int sex = jsonObject.getInt("sex");
            AccountManager.getInstance().setNickName(nickName);
            AccountManager.getInstance().setHeadUrl(headUrl);
            AccountManager.getInstance().setSex(sex);
            AccountManager.getInstance().setLoginStatus(1);
            AccountManager.getInstance().save();

            if (listener != null) {
                listener.onSuccess();
            }
            return true;
        } catch (JSONException e) {
            if (listener != null) {
                listener.onError("授权失败，原因：" + e.getMessage());
            }
            return false;
        }
    }

    // IWXAPIEventHandler, 微信异步的结果，监听器
    @Override
    public void onReq(BaseReq baseReq) {
        LogUtil.logDebug("WxLoginProxy -- onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Dispatches on the response type: auth, share or pay results each map to their own event
        // action.
        LogUtil.logDebug("WxLoginProxy -- onResp = " + baseResp);
        if (baseResp instanceof SendAuth.Resp) { // 微信授权
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            String result = "";
            // Codes -4 and -2 are forwarded unchanged as the event code; any auth code other than
            // -4, -2 or 0 sends no wxlogin event at all.
            switch (resp.errCode) {
                case -4:
                    if (listener != null) {
                        listener.onError("拒绝授权微信登录...");
                    }
                    result = "拒绝授权";
                    sendCallback("wxlogin", resp.errCode, result);
                    break;
                case -2:
                    if (listener != null) {
                        listener.onError("已取消登录...");
                    }
                    result = "已取消登录";
                    sendCallback("wxlogin", resp.errCode, result);
                    break;
                case 0:
                    // Continues the login chain; the final wxlogin event comes later, from
                    // fetchUserInfo or from an error branch.
                    requestAccessToken(resp.code);
                    if (listener != null) {
                        listener.onError("正在验证登录信息，请稍后...");
                    }
                    break;
                default:
                    break;
            }
        } else if (baseResp instanceof SendMessageToWX.Resp) { // 微信分享
            String result = "";
            // Codes other than 0 and -2 pass through as the event code with a generic failure
            // message.
            switch (baseResp.errCode) {
                case 0:
                    result = "分享成功";
                    sendCallback("wxshare", 0, result);
                    break;
                case -2:
                    result = "取消分享";
                    sendCallback("wxshare", -2, result);
                    break;

                default:
                    result = "分享失败";
                    sendCallback("wxshare", baseResp.errCode, result);
                    break;
            }
        } else if (baseResp instanceof PayResp) { //微信支付
            String result = "";
            // Codes other than 0 and -2 pass through unchanged with a generic payment-error
            // message.
            switch (baseResp.errCode) {
                case 0:
                    result = "支付成功";
                    sendCallback("wxpay", baseResp.errCode, result);
                    break;
                case -2:
                    result = "已取消支付";
                    sendCallback("wxpay", baseResp.errCode, result);
                    break;
                default:
                    result = "支付错误";
                    sendCallback("wxpay", baseResp.errCode, result);
                    break;
            }
        }
    }

    /**
     * 发起微信支付
     *
     * @param prepaytoken 统一下单返回的支付参数（JSON）
     */
    public void pay(String prepaytoken) {
        // Expects JSON holding retcode, prepayid, noncestr, timestamp and sign. retcode 0 builds
        // and sends a PayReq, any other value shows retmsg in a toast, and a parse error or
        // missing key shows a fixed toast instead. The payment outcome arrives later in onResp as
        // a PayResp.
        try {
            JSONObject jsontoken = new JSONObject(prepaytoken);
            if (jsontoken.getInt("retcode") == 0) {
                PayReq payReq = new PayReq();
                payReq.appId = "YOUR_WECHAT_APP_ID";
                payReq.partnerId = "YOUR_WECHAT_PARTNER_ID";
                payReq.prepayId = jsontoken.getString("prepayid");
                payReq.nonceStr = jsontoken.getString("noncestr");
                payReq.timeStamp = jsontoken.getString("timestamp");
                payReq.sign = jsontoken.getString("sign");
                payReq.packageValue = "Sign=WXPay";
                ToastUtils.showToast(ContextHolder.getAppContext(), "正在支付,请稍候...", Toast.LENGTH_LONG);
                api.sendReq(payReq);
            } else {
                LogUtil.logError("WxLoginProxy", "支付错误：" + jsontoken.getString("retmsg"));
                ToastUtils.showToast(ContextHolder.getAppContext(), "支付错误：" + jsontoken.getString("retmsg"), Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            LogUtil.logError("WxLoginProxy", "解析prepay token异常：" + Log.getStackTraceString(e));
            ToastUtils.showToast(ContextHolder.getAppContext(), "解析prepay token异常", Toast.LENGTH_SHORT);
        }
    }

    public void shareImage(final String imagePath) {
        // Empty or null input is rejected before anything is decoded.
        if (TextUtils.isEmpty(imagePath)) {
            AppController.getInstance().showToast("分享图片失败，内容为空");
            return;
        }
        // Only the JPEG data-URI prefix followed by at least one character is decoded inline;
        // anything else, including the bare prefix, goes to BitmapUtil.loadBitmap on a new thread.
        if (imagePath.startsWith("data:image/jpeg;base64,") && imagePath.length() > "data:image/jpeg;base64,".length()) {
            byte[] data = Base64.decode(imagePath.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);//读取二进制图片数据
            if (bmp != null) {
                WXMediaMessage msg = new WXMediaMessage();
                WXImageObject imgObj = new WXImageObject(bmp);
                msg.mediaObject = imgObj;
                // 缩略图
                Bitmap small = Bitmap.createScaledBitmap(bmp, 100, 100, true);
                msg.thumbData = BitmapUtil.toByteArray(small);
                bmp.recycle();
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Prefix plus the current milliseconds, so two shares in the same millisecond
                // would share a transaction string.
                req.transaction = "larp-game" + System.currentTimeMillis();
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                this.api.sendReq(req);
            } else {
                AppController.getInstance().showToast("分享图片失败，图片数据异常");
            }
        } else {
            // Loading runs off the calling thread, so the request is sent from the new thread and
            // a failure toast is raised from it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = BitmapUtil.loadBitmap(imagePath);
                    if (bmp != null) {
                        WXMediaMessage msg = new WXMediaMessage();
                        WXImageObject imgObj = new WXImageObject(bmp);
                        msg.mediaObject = imgObj;
                        // 缩略图
                        Bitmap small = Bitmap.createScaledBitmap(bmp, 100, 100, true);
                        msg.thumbData = BitmapUtil.toByteArray(small);
                        bmp.recycle();
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = "larp-game" + System.currentTimeMillis();
                        req.message = msg;
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        WxLoginProxy.this.api.sendReq(req);

                    } else {
                        AppController.getInstance().showToast("分享图片失败，没有获取到图片内容");
                    }
                }
            }).start();
        }
    }

    /**
     * req.scene is left at its default, unlike the image and webpage shares, which set it
     * explicitly.
     */
    public void shareText(String text) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        req.transaction = "larp-game" + System.currentTimeMillis();
        req.message = msg;
        api.sendReq(req);
    }

    /**
     * Timeline shares get only a title, while chat shares also get the description; the thumbnail
     * falls back to the bundled logo when thumbBmp is null.
     */
    public void shareWebpage(boolean share2Timeline, String title, String description, String url, Bitmap thumbBmp) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        WXMediaMessage msg = new WXMediaMessage();
        WXWebpageObject webpage = new WXWebpageObject();
        msg.mediaObject = webpage;
        webpage.webpageUrl = url;

        if (share2Timeline) {
            msg.title = title;
        } else {
            msg.title = title;
            msg.description = description;
        }
        msg.thumbData = getThumbData(thumbBmp);

        req.transaction = "larp-game" + System.currentTimeMillis();
        req.message = msg;
        if (share2Timeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        api.sendReq(req);
    }
}
