/*
 * Handles each flip of the chrome switch, by the user or by setChecked, by setting chromeChanged
 * and posting a ChromeConfirmRunnable with the new value one second later.
 */
package com.soltetia.mmgl.debug;

import android.widget.CompoundButton;

/**
 * 切换chrome开关，延迟1秒提示是否要切换
 */
class ChromeSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final SettingDialogHelper helper;

    ChromeSwitchListener(SettingDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        helper.chromeChanged = true;
        helper.chromeSwitch.postDelayed(new ChromeConfirmRunnable(this, isChecked), 1000);
    }
}
