/*
 * Keeps the debug settings in the "debug_settings" preferences, shows a dialog for editing them
 * and builds the page url from them. getInstance makes one helper per context and reads the stored
 * values into fields, which getBaseUrl and isUseChrome answer from. show builds the view and its
 * listeners once, refills the widgets from the fields on each call and clears the change flags.
 * The radio group and test-serial switch write fields as they change, while OK reads the text
 * inputs, saves all but the chrome choice and calls the callback. The chrome classes share
 * context, prefs, useChrome, chromeChanged and chromeSwitch.
 */
package com.soltetia.mmgl.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.soltetia.mmgl.AppConfig;
import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.R;
import com.soltetia.mmgl.download.DownloadManager;
import com.soltetia.mmgl.utils.ApkUtil;
import com.soltetia.mmgl.utils.CameraUtil;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.LogUtil;
import com.soltetia.mmgl.utils.SystemUtil;
import com.soltetia.mmgl.utils.UrlUtil;
import com.tencent.smtt.sdk.QbSdk;

public class SettingDialogHelper {

    private static SettingDialogHelper instance = null;
    /**
     * Package-visible because the chrome classes reach these fields through their helper field.
     */
    Context context = null;
    private Callback callback = null;
    SharedPreferences prefs = null;
    private String localAddress = null;
    private String externalUrl = null;
    private String localPath = null;
    /**
     * 0 means unset, and getBaseUrl then ignores the local address.
     */
    private int localPort;
    /**
     * 0 to 10, matching the radio listener and envIndexToViewId; 0 is the local server, other
     * values pick a fixed url in getBaseUrl.
     */
    private int envIndex;
    private boolean autoUpdate = false;
    private boolean useTestSerialNum = false;
    /**
     * Loaded from use_chrome and changed only by ChromeConfirmListener after the user confirms; OK
     * does not save it.
     */
    boolean useChrome = false;
    /**
     * The four info strings are built on the first buildInfoText call, then reused while this
     * helper lives; only url, location and delay are read anew each time.
     */
    private String deviceInfo;
    private String cpuInfo;
    private String memoryStorageInfo;
    private String cameraInfo;

    /**
     * Set when the test-serial switch changes, so cancel still saves that choice; show clears it
     * after filling the widgets.
     */
    private boolean serialIdChanged = false;
    /**
     * Set by ChromeSwitchListener on each flip; ChromeConfirmRunnable prompts only while it is
     * true, and show and the prompt's cancel clear it.
     */
    boolean chromeChanged = false;
    /**
     * Stops show from opening a second dialog; both buttons clear it, and the dialog is not
     * cancelable, so a back press cannot close it with the flag still set.
     */
    private boolean dialogShowing = false;
    // 各个弹出框
    AlertDialog.Builder dialogBuilder = null;
    EditText localAddressInput = null;
    EditText externalUrlInput = null;
    EditText portInput = null;
    EditText pathInput = null;
    TextView infoText = null;
    Switch autoUpdateSwitch = null;
    Switch testSerialSwitch = null;
    Switch chromeSwitch = null;
    RadioGroup envRadioGroup = null;
    View dialogView = null;
    private String dialogTitle = "版本:" + (AppConfig.DEBUG ? "Debug-" : "Release-")
        + ApkUtil.getAppVersionName() + ";设备序列号：" + Build.SERIAL;
    private LinearLayout localAddressRow;
    private LinearLayout localPortRow;
    private LinearLayout localPathRow;

    /**
     * Example of the size conversions: 4294967296 bytes of memory give 4294967296 / 1048576 =
     * 4096MB, and a storage value of 65536 divided by 1024 gives 64GB; integer division drops
     * remainders, so 3000 shows as 2GB.
     */
    private String buildInfoText() {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(deviceInfo)) {
            deviceInfo = SystemUtil.getPhoneModel() + ";" + SystemUtil.getOsVersion();
        }
        if (TextUtils.isEmpty(cpuInfo)) {
            cpuInfo = "\ncpu 核心数:" + SystemUtil.getCpuCount()
                + ";最大频率:" + SystemUtil.getMaxCpuFreq() + " kHZ";
        }
        if (TextUtils.isEmpty(memoryStorageInfo)) {
            memoryStorageInfo = "\n运行内存:" + SystemUtil.getTotalMemory() / (1024 * 1024) //b -> MB
                + "MB;存储空间:" + SystemUtil.getTotalStorage() / (1024) //MB -> GB
                + "GB\n";
        }
        if (TextUtils.isEmpty(cameraInfo)) {
            cameraInfo = SystemUtil.getResolution(context)
                + ";摄像头-前置:" + CameraUtil.getDescription(CameraUtil.getFrontCamera())
                + ";后置:" + CameraUtil.getDescription(CameraUtil.getBackCamera());
        }
        
        // Read on every call, unlike the cached parts above, so a reopened dialog shows the
        // current page.
        sb.append("当前页面地址：" + AppController.getInstance().getCurrentUrl() + "\n");
        sb.append(deviceInfo);
        sb.append(cpuInfo); 
        sb.append(memoryStorageInfo);
        sb.append(cameraInfo);
        // Shown only while useTestSerialNum is on, as of the last fill.
        if (useTestSerialNum) sb.append("\n设备序列号(测试专用):" + SystemUtil.getSerialNumber());
        sb.append("\n当前位置:" + AppController.getInstance().getLocation());
        sb.append("\n网络延迟:" + AppController.getInstance().getNetworkDelay() + " ms");
        return sb.toString();
    }

    /**
     * Reads the stored settings at once, so getBaseUrl works before show is ever called.
     */
    private SettingDialogHelper(Context context, Callback callback) {
        LogUtil.logDebugMessage("SettingDialogHelper", "init SettingDialogHelper");
        this.context = context;
        this.callback = callback;
        loadPreferences();
    }

    /**
     * The context and callback of the call that made the helper are kept; a call with another
     * context, such as a new activity, makes a new helper, since its dialog belongs to one activity.
     */
    public static synchronized SettingDialogHelper getInstance(Context context, Callback callback) {
        if (instance == null || instance.context != context) {
            instance = new SettingDialogHelper(context, callback);
        }
        return instance;
    }

    /**
     * Defaults apply when nothing is stored: env index 6, port from AppConfig, path "/#/",
     * switches off, empty external url.
     */
    private void loadPreferences() {
        prefs = context.getSharedPreferences("debug_settings", Context.MODE_PRIVATE);
        localAddress = prefs.getString("local_address", "192.168.0.50");
        externalUrl = prefs.getString("external_url", "");
        localPort = prefs.getInt("local_port", AppConfig.getDefaultLocalPort());
        localPath = prefs.getString("local_path", "/#/");
        envIndex = prefs.getInt("env_index", 6);
        autoUpdate = prefs.getBoolean("auto_update", false);
        useTestSerialNum = prefs.getBoolean("use_test_serial_num", false);
        useChrome = prefs.getBoolean("use_chrome", false);
    }

    /**
     * Priority: a non-empty external url always wins, normalized by UrlUtil; then the local server
     * when envIndex is 0 with an address and a port above 0; then the fixed url of index 1 to 10.
     * Any other case, envIndex 0 with port 0 included, falls through every branch to the same url
     * as index 6.
     */
    public String getBaseUrl() {
        if (!TextUtils.isEmpty(externalUrl)) {
            return UrlUtil.normalize(externalUrl);
        } else if (envIndex == 0 && !TextUtils.isEmpty(localAddress) && localPort > 0) {
            if (!TextUtils.isEmpty(localPath) && !localPath.equalsIgnoreCase("/#/")) {
                return "http://" + localAddress + ":" + localPort + localPath;
            } else {
                return "http://" + localAddress + ":" + localPort + "/#/login";
            }
        } else if (envIndex == 1) {
            return "https://exp.pad.example";
        } else if (envIndex == 2) {
            return "https://exp2.pad.example";
        } else if (envIndex == 3) {
            return "https://exp3.pad.example";
        } else if (envIndex == 4) {
            return "https://exp4.pad.example";
        } else if (envIndex == 5) {
            return "https://exp5.pad.example";
        } else if (envIndex == 6) {
            return "https://mobile.example";
        } else if (envIndex == 7) {
            return "https://test.pad.example";
        } else if (envIndex == 8) {
            return "https://test-mobile.example/";
        } else if (envIndex == 9) {
            return "https://pre-mobile.example/";
        } else if (envIndex == 10) {
            return "http://test.backend.example/";
        }
        return "https://mobile.example";
    }

    /**
     * Stored value as of load or the last confirmed switch; a confirmed change also schedules an
     * app restart.
     */
    public boolean isUseChrome() {
        return useChrome;
    }

    /**
     * Ignored while dialogShowing is true. The view, listeners and builder are made on the first
     * call only; each call then resets the widgets from the fields, so edits dropped by cancel do
     * not reappear.
     */
    public void show() {
        if (dialogShowing) return;

        if (dialogBuilder == null) {
            // Inflated once with no parent; the buttons detach it from its dialog's container so
            // the next show can attach it to a new dialog.
            dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_debug_setting, null);
            localAddressInput = dialogView.findViewById(R.id.localAddressInput);
            externalUrlInput = dialogView.findViewById(R.id.externalUrlInput);
            portInput = dialogView.findViewById(R.id.portInput);
            pathInput = dialogView.findViewById(R.id.pathInput);
            autoUpdateSwitch = dialogView.findViewById(R.id.autoUpdateSwitch);
            testSerialSwitch = dialogView.findViewById(R.id.testSerialSwitch);
            chromeSwitch = dialogView.findViewById(R.id.chromeSwitch);
            infoText = dialogView.findViewById(R.id.infoText);
            localAddressRow = dialogView.findViewById(R.id.localAddressRow);
            localPortRow = dialogView.findViewById(R.id.localPortRow);
            localPathRow = dialogView.findViewById(R.id.localPathRow);
            envRadioGroup = dialogView.findViewById(R.id.envRadioGroup);
            dialogView.findViewById(R.id.btnClearCache).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadManager.getInstance().clearCache();
                    // 清除x5相关的缓存
                    QbSdk.clearAllWebViewCache(ContextHolder.getAppContext(), true);
                    AppController.getInstance().showToast("缓存清除成功");
                }
            });

            envRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Writes envIndex at once, before OK; cancel reloads it from the prefs. Only
                    // the local choice shows the address, port and path rows.
                    switch (checkedId) {
                        case R.id.envLocal:
                            envIndex = 0;
                            setLocalRowsVisibility(View.VISIBLE);
                            break;
                        case R.id.envExp1:
                            envIndex = 1;
                            setLocalRowsVisibility(View.GONE);
                            break;
                        case R.id.envExp2:
                            envIndex = 2;
                            setLocalRowsVisibility(View.GONE);
                            break;
                        case R.id.envExp3:
                            envIndex = 3;
                            setLocalRowsVisibility(View.GONE);
                            break;
                        case R.id.envExp4:
                            envIndex = 4;
                            setLocalRowsVisibility(View.GONE);
                            break;
                        case R.id.envExp5:
                            envIndex = 5;
                            setLocalRowsVisibility(View.GONE);
                            break;
                        case R.id.envFormal:
                            envIndex = 6;
                            setLocalRowsVisibility(View.GONE);
                            break;
                        case R.id.envTest:
                            envIndex = 7;
                            setLocalRowsVisibility(View.GONE);
                            break;
                        case R.id.envTestOdin:
                            envIndex = 8;
                            setLocalRowsVisibility(View.GONE);
                            break;
                        case R.id.envPre:
                            envIndex = 9;
                            setLocalRowsVisibility(View.GONE);
                            break;
                        case R.id.envOdin:
                            envIndex = 10;
                            setLocalRowsVisibility(View.GONE);
                            break;
                    }
                }
            });

            testSerialSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new value takes effect in SystemUtil at once; OK always saves it and
                    // cancel saves it when this flag is set.
                    serialIdChanged = true;
                    useTestSerialNum = isChecked;
                    SystemUtil.useTestSerialNum = isChecked;
                    // Marked as loaded so getSerialNumber does not overwrite it from the preference.
                    SystemUtil.testSerialLoaded = true;
                    LogUtil.logDebugMessage("SettingDialogHelper",
                        "onCheckedChanged set mClickSerialId = true");
                }
            });

            // 切换chrome内核，延迟1秒，提示是否要切换
            chromeSwitch.setOnCheckedChangeListener(new ChromeSwitchListener(this));

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    dialogShowing = false;
                    // The text inputs are read only here, so cancel drops their edits and the next
                    // show overwrites them.
                    String newPort = portInput.getText().toString().trim();
                    localAddress = localAddressInput.getText().toString().trim();
                    externalUrl = externalUrlInput.getText().toString().trim();
                    localPath = pathInput.getText().toString().trim();
                    autoUpdate = autoUpdateSwitch.isChecked();

                    // An empty or non-numeric port is stored as 0, which turns off the local url in
                    // getBaseUrl.
                    if (newPort != null && newPort.length() > 0) {
                        try {
                            localPort = Integer.parseInt(newPort);
                        } catch (NumberFormatException e) {
                            localPort = 0;
                        }
                    } else {
                        localPort = 0;
                    }

                    // use_chrome is absent here because ChromeConfirmListener stores it on its
                    // own.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("local_address", localAddress);
                    editor.putString("external_url", externalUrl);
                    editor.putString("local_path", localPath);
                    editor.putInt("local_port", localPort);
                    editor.putInt("env_index", envIndex);
                    editor.putBoolean("auto_update", autoUpdate);
                    editor.putBoolean("use_test_serial_num", useTestSerialNum);
                    editor.commit();

                    callback.onSettingsSaved(true);
                    ((ViewGroup) dialogView.getParent()).removeAllViews();
                }
            });
            dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    dialogShowing = false;
                    // Cancel drops the other edits, the env choice included, but keeps a changed
                    // test-serial choice.
                    envIndex = prefs.getInt("env_index", 6);
                    // The callback is told even though the other edits were dropped, because the
                    // test-serial value did change.
                    if (serialIdChanged) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("use_test_serial_num", useTestSerialNum);
                        editor.commit();
                        callback.onSettingsSaved(true);
                    }
                    ((ViewGroup) dialogView.getParent()).removeAllViews();
                }
            });
        }

        // Set here too because check below fires the radio listener only when the checked button
        // changes.
        if (envIndex == 0) {
            setLocalRowsVisibility(View.VISIBLE);
        } else {
            setLocalRowsVisibility(View.GONE);
        }

        // An index outside 0 to 10 checks the formal button, matching the url getBaseUrl falls
        // back to.
        int radioBtnId = envIndexToViewId(envIndex);
        envRadioGroup.check(radioBtnId);

        localAddressInput.setText(localAddress);
        externalUrlInput.setText(externalUrl);
        pathInput.setText(localPath);
        portInput.setText(localPort + "");
        autoUpdateSwitch.setChecked(autoUpdate);
        // These setChecked calls fire the switch listeners when a state differs, setting
        // serialIdChanged or chromeChanged; the flags are cleared after them so the filling is not
        // taken as a user change, and a chrome prompt posted now finds chromeChanged false and
        // stays hidden.
        testSerialSwitch.setChecked(useTestSerialNum);
        chromeSwitch.setChecked(useChrome);
        infoText.setText(buildInfoText());
        serialIdChanged = false;
        chromeChanged = false;
        dialogShowing = true;
        LogUtil.logDebugMessage("SettingDialogHelper", "reset mClickSerialId = false");
        // Set on each call because the builder is reused; show creates a new AlertDialog from it
        // every time.
        dialogBuilder.setTitle(dialogTitle);
        dialogBuilder.show();
    }

    /**
     * Inverse of the radio listener's mapping; any index outside 0 to 10 gives envFormal, the
     * button of index 6.
     */
    private int envIndexToViewId(int envIndex) {
        if (envIndex == 0) {
            return R.id.envLocal;
        } else if (envIndex == 1) {
            return R.id.envExp1;
        } else if (envIndex == 2) {
            return R.id.envExp2;
        } else if (envIndex == 3) {
            return R.id.envExp3;
        } else if (envIndex == 4) {
            return R.id.envExp4;
        } else if (envIndex == 5) {
            return R.id.envExp5;
        } else if (envIndex == 6) {
            return R.id.envFormal;
        } else if (envIndex == 7) {
            return R.id.envTest;
        } else if (envIndex == 8) {
            return R.id.envTestOdin;
        } else if (envIndex == 9) {
            return R.id.envPre;
        } else if (envIndex == 10) {
            return R.id.envOdin;
        }
        return R.id.envFormal;
    }

    /**
     * The rows exist only after show has inflated the view, and both callers run after that.
     */
    private void setLocalRowsVisibility(int visibility) {
        localAddressRow.setVisibility(visibility);
        localPortRow.setVisibility(visibility);
        localPathRow.setVisibility(visibility);
    }

    /**
     * onSettingsSaved is called from OK, and from cancel when the test serial changed, each time
     * with true.
     */
    public interface Callback {
        void onSettingsSaved(boolean needRefresh);
    }
}
