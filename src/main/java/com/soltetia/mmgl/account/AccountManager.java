/*
 * Keeps one process-wide copy of the signed-in user's profile and OAuth tokens, mirrored in the
 * private "system" SharedPreferences file. The constructor reads the stored values once. The
 * setters change only memory until save writes every field in a single commit, and clear wipes
 * both memory and storage. The value stored under test8 becomes loginStatus and gates loading:
 * when it is 0, every field is reset to empty values instead of being read.
 */
package com.soltetia.mmgl.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.LogUtil;

import org.json.JSONObject;

/**
 * Reached only through getInstance, so every caller in the app shares the same fields and the same
 * SharedPreferences handle.
 */
public class AccountManager {
    private static AccountManager instance;
    private String accessToken;
    private String refreshToken;
    /**
     * Epoch milliseconds after which the access token is treated as expired; 0 means there is no
     * token, and login then takes its refresh path.
     */
    private long expiresAt;

    private String nickName;
    private String headUrl;
    /**
     * These initial values never survive construction, because loadFromPrefs assigns every profile
     * and token field in both of its branches.
     */
    private String unionId = " ";
    private String openId = null;
    /**
     * Holds -1 whenever no profile is loaded.
     */
    private int sex = 0;
    /**
     * Holds 0 when signed out; WxLoginProxy.saveUserInfo sets it to 1 once a profile has been
     * fetched.
     */
    private int loginStatus = 0;

    private Context context;
    private SharedPreferences prefs;

    /**
     * ContextHolder must already hold an application context before the first getInstance call,
     * since getSharedPreferences is called on it directly.
     */
    private AccountManager() {
        context = ContextHolder.getAppContext();
        if (prefs == null) {
            prefs = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        }
        loadFromPrefs();
    }

    /**
     * The null check and the construction both run under the class monitor, so concurrent first
     * calls still build one instance; the nested block re-enters the same monitor, which Java
     * allows.
     */
    public static AccountManager getInstance() {
        synchronized (AccountManager.class) {
            if (instance == null) {
                synchronized (AccountManager.class) {
                    instance = new AccountManager();
                }
            }
            return instance;
        }
    }

    /**
     * Example: if test8 is missing, it reads as 0 and everything is blanked. If test8 holds 1 but
     * test7 is missing, expiresAt becomes 0, which login treats as expired.
     */
    private void loadFromPrefs() {
        loginStatus = prefs.getInt("test8", 0);
        if (loginStatus == 0) {
            nickName = "";
            headUrl = "";
            sex = -1;
            unionId = "";
            openId = "";

            accessToken = "";
            refreshToken = "";
            expiresAt = 0;
        } else {
            nickName = prefs.getString("test1", "");
            headUrl = prefs.getString("test2", "");
            sex = prefs.getInt("test9", -1);
            unionId = prefs.getString("test3", "");
            openId = prefs.getString("test4", "");

            accessToken = prefs.getString("test6", "");
            refreshToken = prefs.getString("test5", "");
            expiresAt = prefs.getLong("test7", 0);
        }
    }

    /**
     * Leaves the same values as the signed-out branch of loadFromPrefs and removes all nine keys;
     * commit writes synchronously, so the file already matches memory when this returns.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        nickName = "";
        headUrl = "";
        unionId = "";
        sex = -1;
        openId = "";

        accessToken = "";
        refreshToken = "";
        expiresAt = 0;
        loginStatus = 0;

        editor.remove("test1");
        editor.remove("test2");
        editor.remove("test9");
        editor.remove("test3");
        editor.remove("test4");

        editor.remove("test6");
        editor.remove("test5");
        editor.remove("test7");
        editor.remove("test8");

        editor.commit();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getOpenId() {
        return openId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Only the five profile fields are serialized; tokens stay out. Example: a signed-out account
     * gives empty strings and "sex":-1. Returns null if JSONObject.put throws.
     */
    public String getUserInfoJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("nickName", nickName);
            obj.put("headUrl", headUrl);
            obj.put("sex", sex);
            obj.put("unionId", unionId);
            obj.put("openId", openId);

            String userInfo = obj.toString();
            LogUtil.logDebugMessage("AccountManager", "getUserInfo = " + userInfo);
            return userInfo;
        } catch (Exception e) {
            LogUtil.logError("AccountManager", "getUserInfo Error:" + Log.getStackTraceString(e));
            return null;
        }
    }

    public boolean save() {
        LogUtil.logDebug("saveInfo mNickName = " + nickName);
        SharedPreferences.Editor editor = prefs.edit();
        // loginStatus is written with the rest, so the next launch loads the profile only if it
        // was 1 here.
        editor.putInt("test8", loginStatus);

        editor.putString("test1", nickName);
        editor.putString("test2", headUrl);
        editor.putInt("test9", sex);
        editor.putString("test3", unionId);
        editor.putString("test4", openId);

        editor.putString("test6", accessToken);
        editor.putString("test5", refreshToken);
        editor.putLong("test7", expiresAt);

        editor.commit();
        return true;
    }

    /**
     * Like every setter below, this changes memory only; the value is lost on restart unless save
     * runs afterwards.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setLoginStatus(int loginStatus) {
        this.loginStatus = loginStatus;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }
}
