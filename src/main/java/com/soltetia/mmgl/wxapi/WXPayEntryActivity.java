/*
 * Payment entry activity: each intent it receives, at creation or afterwards, goes to
 * WxLoginProxy, errors are printed and swallowed, and the activity then finishes.
 */
package com.soltetia.mmgl.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soltetia.mmgl.account.WxLoginProxy;

public class WXPayEntryActivity extends Activity {
	private void handleIntent(Intent intent) {
		try {
			WxLoginProxy.getInstance().handleIntent(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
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
