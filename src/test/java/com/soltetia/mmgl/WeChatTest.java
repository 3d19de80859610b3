package com.soltetia.mmgl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.soltetia.mmgl.account.AccountManager;
import com.soltetia.mmgl.account.WxLoginProxy;
import com.soltetia.mmgl.webview.JsExtension;
import com.soltetia.mmgl.wxapi.WXEntryActivity;
import com.soltetia.mmgl.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatTest extends AppTestBase {
    /** Each sendReq the app makes: the request and the real SDK's answer. */
    private final List<Object[]> sent = new CopyOnWriteArrayList<>();

    private JsExtension js(String... events) {
        JsExtension js = (JsExtension) page().getJavascriptInterface("JsExtension");
        js.registerNativeCallback();
        for (String e : events) js.registerEvent(e, "cb");
        return js;
    }

    /** The page's last event as the page's cb receives it (the JS string literal read back). */
    private JSONObject event(String wait) throws Exception {
        String js = "";
        // Polls up to 100 rounds of 50 ms (5 s), idling the main looper each round, until the last
        // script contains wait. After that it parses whatever came last.
        for (int i = 0; i < 100 && !js.contains(wait); i++, Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            js = String.valueOf(page().getLastEvaluatedJavascript());
        }
        // The script has the form cb("..."). substring(4, length - 2) drops cb(" and "), and the
        // regex unescapes each backslash pair, so cb("{\"code\":0}") becomes {"code":0}.
        return new JSONObject(js.substring(4, js.length() - 2).replaceAll("\\\\(.)", "$1"));
    }

    private void assertEvent(int code, String message) throws Exception {
        JSONObject e = event(message);
        assertEquals(code, e.getInt("code"));
        assertEquals(message, e.getString("message"));
    }

    /** WeChat's answer intent, with the OpenSDK's own fields and checksum. */
    private void answer(Class<? extends Activity> entry, BaseResp resp, int code) {
        // errCode is set before toBundle so that it travels in the extras.
        resp.errCode = code;
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://resp", pkg = "com.tencent.mm";
        Intent i = new Intent().putExtras(b)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content).putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, pkg)
                .putExtra(ConstantsAPI.CHECK_SUM, a.a(content, Build.SDK_INT, pkg));
        // Each entry activity must finish once it has handled an answer.
        assertTrue(Robolectric.buildActivity(entry, i).setup().get().isFinishing());
    }

    private void record() throws Exception {
        Field f = WxLoginProxy.class.getDeclaredField("api");
        f.setAccessible(true);
        // The real api is kept and wrapped. Calls still reach the SDK, and only sendReq is logged
        // together with its result.
        Object real = f.get(WxLoginProxy.getInstance());
        f.set(WxLoginProxy.getInstance(), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[] {IWXAPI.class}, (p, m, args) -> {
                    Object r = m.invoke(real, args);
                    if (m.getName().equals("sendReq")) sent.add(new Object[] {args[0], r});
                    return r;
                }));
    }

    private Object req(int i) {
        return sent.get(i)[0];
    }

    @Test
    public void firstLoginAsksWeChatAndAuthAnswersReachPage() throws Exception {
        js("wxlogin").loginWechat();
        // With nothing saved, login leaves the app for WeChat with a send-auth command.
        Intent toWx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWx.getComponent().getPackageName());
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, toWx.getIntExtra("_wxapi_command_type", 0));
        answer(WXEntryActivity.class, new SendAuth.Resp(), -4);
        assertEvent(-4, "拒绝授权");
        answer(WXEntryActivity.class, new SendAuth.Resp(), -2);
        assertEvent(-2, "已取消登录");
        // Even a granted auth code ends in event code 2 with the network message here.
        SendAuth.Resp ok = new SendAuth.Resp();
        ok.code = "c1";
        answer(WXEntryActivity.class, ok, 0);
        assertEvent(2, "登录失败，请检查网络后重试");
    }

    @Test
    public void savedLoginAnswersRefreshesAndLogsOut() throws Exception {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("system", Context.MODE_PRIVATE);
        // A saved login in the "system" file, expiring one hour (3600000 ms) ahead, lets
        // loginWechat answer from storage without WeChat.
        prefs.edit().putInt("test8", 1).putString("test1", "Tom $1 \\ \"x\"").putString("test2", "http://h/a.png")
                .putInt("test9", 1).putString("test3", "u1").putString("test4", "o1")
                .putString("test6", "at").putString("test5", "rt")
                .putLong("test7", System.currentTimeMillis() + 3600000).commit();
        JsExtension js = js("wxlogin");
        js.loginWechat();
        JSONObject e = event("code");
        assertEquals(0, e.getInt("code"));
        JSONObject user = new JSONObject(e.getString("message"));
        // The nickname keeps its $, backslash and quote through the page event's escaping.
        assertEquals("Tom $1 \\ \"x\"", user.getString("nickName"));
        assertEquals("http://h/a.png", user.getString("headUrl"));
        assertEquals("o1", user.getString("openId"));
        JSONObject info = new JSONObject(js.getUserInfo());
        assertEquals("u1", info.getString("unionId"));
        assertEquals(1, info.getInt("sex"));

        // An expiry 1 ms after the epoch is long past, so the next login fails with code 6.
        AccountManager.getInstance().setExpiresAt(1);
        js.loginWechat();
        assertEvent(6, "登录失败，请检查网络后重试");

        // Logout removes the saved login, and user info then gives an empty nickname.
        js.logoutWechat();
        assertFalse(prefs.contains("test8"));
        assertEquals("", new JSONObject(js.getUserInfo()).getString("nickName"));
    }

    @Test
    public void shareAndPayAnswersReachPage() throws Exception {
        js("wxshare", "wxpay");
        answer(WXEntryActivity.class, new SendMessageToWX.Resp(), 0);
        assertEvent(0, "分享成功");
        answer(WXEntryActivity.class, new SendMessageToWX.Resp(), -2);
        assertEvent(-2, "取消分享");
        answer(WXEntryActivity.class, new SendMessageToWX.Resp(), -3);
        assertEvent(-3, "分享失败");
        answer(WXPayEntryActivity.class, new PayResp(), 0);
        assertEvent(0, "支付成功");
        answer(WXPayEntryActivity.class, new PayResp(), -2);
        assertEvent(-2, "已取消支付");
        answer(WXPayEntryActivity.class, new PayResp(), -1);
        assertEvent(-1, "支付错误");
    }

    @Test
    public void payBuildsPayReqOrToastsTheError() throws Exception {
        record();
        JsExtension js = js();
        // A retcode of 0 builds a PayReq whose package value is always Sign=WXPay.
        js.wechatPay("{\"retcode\":0,\"prepayid\":\"wx1\",\"noncestr\":\"n1\",\"timestamp\":\"99\",\"sign\":\"s1\"}");
        assertEquals("正在支付,请稍候...", ShadowToast.getTextOfLatestToast());
        PayReq pay = (PayReq) req(0);
        assertEquals("wx1 n1 99 s1 Sign=WXPay", pay.prepayId + " " + pay.nonceStr + " " + pay.timeStamp
                + " " + pay.sign + " " + pay.packageValue);
        // A non-zero retcode and unparsable JSON only toast. Neither sends, so exactly one request
        // goes out.
        js.wechatPay("{\"retcode\":-1,\"retmsg\":\"no order\"}");
        assertEquals("支付错误：no order", ShadowToast.getTextOfLatestToast());
        js.wechatPay("{bad");
        assertEquals("解析prepay token异常", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent.size());
    }

    @Test
    public void sharesAndMiniProgramReachTheSdk() throws Exception {
        record();
        // A 40x20 PNG is served over local HTTP, and a 30x30 JPEG is inlined as a data URL.
        ByteArrayOutputStream png = new ByteArrayOutputStream(), jpg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        // Port 0 takes any free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/i.png";
        JsExtension js = js();
        try {
            js.shareMessageToWechat("hi");
            js.shareToWechat("T", "D", "http://w", "http://w/none.png");
            js.shareToWechatTimeline("T", "D", "http://w", url);
            js.shareImageToWechat("data:image/jpeg;base64," + Base64.encodeToString(jpg.toByteArray(), 0));
            js.openMiniProgram("gh_1", "pages/a");
            // An empty image source only toasts and sends nothing, so seven calls give six
            // requests.
            js.shareImageToWechat("");
            js.shareImageToWechat(url);
            // Image loading runs off the test thread, so this waits up to 5 s for all six sends.
            for (int i = 0; i < 100 && sent.size() < 6; i++) Thread.sleep(50);
        } finally {
            server.stop(0);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("分享图片失败，内容为空", ShadowToast.getTextOfLatestToast());
        assertEquals(6, sent.size());
        assertEquals("hi", ((WXTextObject) ((SendMessageToWX.Req) req(0)).message.mediaObject).text);
        SendMessageToWX.Req web = (SendMessageToWX.Req) req(1), line = (SendMessageToWX.Req) req(2);
        assertEquals(SendMessageToWX.Req.WXSceneSession, web.scene);
        // The thumbnail that can't be loaded gives a 120 px wide thumb, while the served PNG keeps
        // its 40 px.
        assertEquals(120, thumbWidth(web.message.thumbData));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, line.scene);
        assertEquals(40, thumbWidth(line.message.thumbData));
        assertTrue(((SendMessageToWX.Req) req(3)).message.mediaObject instanceof WXImageObject);
        WXLaunchMiniProgram.Req mini = (WXLaunchMiniProgram.Req) req(4);
        assertEquals("gh_1 pages/a", mini.userName + " " + mini.path);
        assertTrue(((SendMessageToWX.Req) req(5)).message.mediaObject instanceof WXImageObject);
        // The SDK answers true for every share. The mini-program result, index 4, is not checked.
        for (int i : new int[] {0, 1, 2, 3, 5}) assertEquals(true, sent.get(i)[1]);
    }

    private static int thumbWidth(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length).getWidth();
    }
}
