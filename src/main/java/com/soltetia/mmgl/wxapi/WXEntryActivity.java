/*
 * Hands its launch intent, and any intent delivered later, to WxLoginProxy, prints any error it
 * throws, and then closes.
 */
package com.soltetia.mmgl.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soltetia.mmgl.account.WxLoginProxy;

public class WXEntryActivity extends Activity {

    private void handleIntent(Intent intent) {
        try {
            WxLoginProxy.getInstance().handleIntent(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // finish runs even when the handler throws, because the Throwable is caught first.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
