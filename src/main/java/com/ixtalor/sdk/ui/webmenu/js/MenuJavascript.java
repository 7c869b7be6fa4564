/*
 * Serves as the JavaScript bridge that the menu page calls as window.Android. Its methods read
 * account, game and device data, store per-account and float-window switches, and start payments,
 * picture picking, account switches and external apps. They also toggle screenshot blocking.
 * Bridge methods are invoked off the UI thread, so those that touch windows or activities hand
 * their work to the main thread, either through the main-Looper handler (capture flag, opening
 * URLs) or through activity.runOnUiThread. Many methods catch exceptions and return false; true
 * often means only that the request was accepted or a toast was shown.
 */
package com.ixtalor.sdk.ui.webmenu.js;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixtalor.sdk.core.callback.Callback;
import com.ixtalor.sdk.core.util.DeviceHelper;
import com.ixtalor.sdk.core.util.LogHelper;
import com.ixtalor.sdk.core.util.PreferencesHelper;
import com.ixtalor.sdk.core.util.TextHelper;
import com.ixtalor.sdk.core.util.ToastHelper;
import com.ixtalor.sdk.open.XTSDKApi;
import com.ixtalor.sdk.open.data.Option;
import com.ixtalor.sdk.ui.auth.AuthType;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.data.api.Constant;
import com.ixtalor.sdk.ui.data.db.AccountManager;
import com.ixtalor.sdk.ui.data.db.OptionManager;
import com.ixtalor.sdk.ui.data.model.Account;
import com.ixtalor.sdk.ui.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.webmenu.utils.NetworkUtils;
import com.ixtalor.sdk.ui.webmenu.utils.PayTools;
import com.ixtalor.sdk.ui.webmenu.utils.PictureTools;
import com.ixtalor.sdk.ui.webmenu.utils.SecondaryAccountLoginTools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuJavascript {
    private Activity activity;
    private WebView webView;
    /**
     * Handed to PayTools.pay; it is the framework android.app.Fragment type.
     */
    private Fragment fragment;
    public final static String PAY_SUCCESS = "pay_success";
    public final static String UPDATE_IMAGE_SUCCESS = "update_image_success";
    /**
     * Message codes for the main-thread handler: 1 and 2 set or clear FLAG_SECURE, and 3 opens
     * msg.obj as a URL.
     */
    private final static int No_Capture = 1;
    private final static int Can_Capture = 2;
    private final static int OPEN_URL = 3;
    /**
     * Bound to the main Looper so window flags and startActivity run on the UI thread even though
     * bridge calls arrive on another thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case No_Capture:
                    // FLAG_SECURE keeps the window's content out of screenshots and screen
                    // recordings.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    break;
                case Can_Capture:
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    break;
                case OPEN_URL:
                    try {
                        // String.valueOf turns a null obj into the text "null" instead of
                        // throwing.
                        String url = String.valueOf(msg.obj);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    public MenuJavascript(Fragment fragment, Activity activity, WebView webView) {
        this.fragment = fragment;
        this.activity = activity;
        this.webView = webView;
    }

    //获取用户信息
    @JavascriptInterface
    public String getUserInfo() {
        //获取用户信息
        JSONObject jsonObject = new JSONObject();
        // Serialises every declared field of the secondary-account object by reflection, private
        // and static ones included, with field names as JSON keys; e.g. an int field id holding 7
        // becomes "id":7. Superclass fields are not visited, and JSONObject.put drops keys whose
        // value is null.
        SecondaryAccountLoginResult account = AccountManager.with().getSecondaryAccount();
        Field[] fields = account.getClass().getDeclaredFields();
        String loginResult;
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                jsonObject.put(field.getName(), field.get(account));
            }
        } catch (JSONException e) {
            LogHelper.d("json转换出错:" + e.getMessage());
        } finally {
            // 任何异常下都返回已收集的字段
            loginResult = jsonObject.toString();
            LogHelper.d("返回的用户信息：" + loginResult);
            return loginResult;
        }
    }

    //获取游戏信息
    @JavascriptInterface
    public String getGameInfo() {
        //获取游戏信息
        JSONObject jsonObject = new JSONObject();
        // Same reflective serialisation applied to the stored Option, so the page receives its
        // declared fields by name.
        Option option = OptionManager.with().getOption();
        Field[] fields = option.getClass().getDeclaredFields();
        String gameInfo;
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                jsonObject.put(field.getName(), field.get(option));
            }
        } catch (JSONException e) {
            LogHelper.d("json转换出错:" + e.getMessage());
        } finally {
            // 任何异常下都返回已收集的字段
            gameInfo = jsonObject.toString();
            LogHelper.d("返回的游戏信息：" + gameInfo);
            return gameInfo;
        }
    }


    //自动登录
    @JavascriptInterface
    public boolean setAutoLogin(boolean isCheck) {
        try {
            // The flag is stored under the account id as a string, e.g. account 1024 writes key
            // "1024"; any exception returns false.
            int id = AccountManager.with().getAccount().getId();
            PreferencesHelper.getDefault().put(String.valueOf(id), isCheck);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean getAutoLogin() {
        int id = AccountManager.with().getAccount().getId();
        // Defaults to true when nothing is stored for this id, then writes the value back so the
        // default becomes an explicit entry.
        boolean autoLogin = PreferencesHelper.getDefault().getBoolean(String.valueOf(id), true);
        setAutoLogin(autoLogin);
        return autoLogin;
    }

    // 悬浮球
    @JavascriptInterface
    public boolean setFloatSwitch(final boolean isCheck) {
        try {
            LogHelper.d("悬浮球设置：" + isCheck);
            // The change runs later on the UI thread, so true is returned once it has been posted,
            // before it runs. Turning the switch on shows the float window and then saves true;
            // turning it off saves false and then hides both the float window and the menu.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isCheck) {
                        XTSDKApi.with().showFloatWindow(true);
                        PreferencesHelper.getDefault().put("xian_tu_float_window_action", true);
                    } else {
                        PreferencesHelper.getDefault().put("xian_tu_float_window_action", false);
                        XTSDKApi.with().showFloatWindow(false);
                        XTSDKApi.with().showMenu(false);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean getFloatSwitch() {
        // Reads the key that setFloatSwitch writes; it defaults to false when never set.
        return PreferencesHelper.getDefault().getBoolean("xian_tu_float_window_action", false);
    }

    //切换账号
    @JavascriptInterface
    public void switchAccount() {
        // Logout runs on the UI thread and any exception it throws is discarded, so the page gets
        // no result either way.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.d("切换账号");
                    XTSDKApi.with().logout();
                } catch (Exception ignored) {
                }
            }
        });
    }

    //加速器显示
    @JavascriptInterface
    public boolean showJiasuqi() {
        try {
            // Reflective lookup of an optional class; getInstance is static, hence invoke(null). A
            // missing class or any failure logs the message and returns false.
            Class<?> aClass = Class.forName("com.chna.speed.jiasuqi.JiaSuUtils");
            Method getInstance = aClass.getMethod("getInstance");
            Object jiaSuUtils = getInstance.invoke(null);
            Method showJiasuqi = aClass.getMethod("showJiasuqi");
            showJiasuqi.invoke(jiaSuUtils);
            return true;
        } catch (Exception e) {
            LogHelper.d("加速器组件不存在,msg:" + e.getMessage());
            return false;
        }
    }

    //加速器当前数值
    @JavascriptInterface
    public int getJiaSuNumber() {
        int i = 0;
        try {
            // Reads the current value from an optional class by reflection; any failed step,
            // including a missing class, leaves the result at 0.
            Class<?> aClass = Class.forName("com.chna.speed.plugin.SpeedHelper");
            Method getInstance = aClass.getMethod("getInstance");
            Object speedHelper = getInstance.invoke(null);
            Method cur_jiasu_number = aClass.getMethod("getCur_jiasu_number");
            // The Integer result is unboxed here; a null return would throw and also leave 0.
            i = (Integer) cur_jiasu_number.invoke(speedHelper);
        } catch (Exception e) {
            LogHelper.d("com.chna.speed.plugin.SpeedHelper 不存在");
        }
        return i;
    }

    //支付
    @JavascriptInterface
    public boolean pay(String money, String payWays) {
        try {
            // Checks run in order: empty payment method, missing amount, then whether the client
            // for the chosen method is installed. Each failed check shows a toast and still
            // returns true, e.g. pay("", "x") stops at the amount check. A null payWays throws at
            // this line and returns false.
            if (payWays.equals("")) {
                ToastHelper.show("支付方式错误");
                return true;
            }
            if (money == null || money.equals("")) {
                ToastHelper.show("金额不能为0");
                return true;
            }
            if (payWays.equals(Constant.PAYMENT_METHOD_WECHAT) && !Constant.isWeChatInstalled()) {
                // 未检测到微信客户端
                ToastHelper.show("未检测到微信客户端，请安装后重试。");
                return true;
            }
            if (payWays.equals(Constant.PAYMENT_METHOD_ALIPAY) && !Constant.isAliPayInstalled()) {
                // 未检测到支付宝客户端
                ToastHelper.show("未检测到支付宝客户端，请安装后重试。");
                return true;
            }
            // Only here is the payment handed to PayTools with the fragment and WebView; true
            // means it was started, not that it succeeded.
            PayTools.getInstance().pay(payWays, money, fragment, webView);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //网络状态
    @JavascriptInterface
    public int getCurNetWork() {
        return NetworkUtils.getCurrentNetworkType1();
    }

    //图片选择
    @JavascriptInterface
    public boolean showPicture() {
        try {
            PictureTools.getInstance().showPicture(webView, activity);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //切换小号
    @JavascriptInterface
    public void switchSecondaryAccount(String uid) {
        // Runs the switch on the UI thread and passes uid through unchanged.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SecondaryAccountLoginTools.getInstance().switchSecondaryAccount(uid, activity);
            }
        });
    }

    //禁止截屏
    @JavascriptInterface
    public boolean setScreenCapture(boolean forbidCapture) {
        try {
            // Passing true sends No_Capture, which adds FLAG_SECURE; false sends Can_Capture,
            // which clears it. The flag changes later, on the main thread.
            handler.sendEmptyMessage(forbidCapture ? No_Capture : Can_Capture);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //复制
    @JavascriptInterface
    public boolean copy(String content) {
        try {
            TextHelper.plainText(content, new Runnable() {
                @Override
                public void run() {
                    ToastHelper.show("复制成功");
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    //下线
    @JavascriptInterface
    public boolean xiaxian() {
        try {
            ToastHelper.show("下线");
            // Shows a toast and then TokenExceedAlertDialog on the host activity.
            TokenExceedAlertDialog.show(activity);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //启动App
    @JavascriptInterface
    public boolean startApp(String appid, String params) {
        try {
            // The app id fills the format string from Constant.getAppAuthUrl(), and params is
            // appended as-is, with no separator or encoding added.
            String url = String.format(Constant.getAppAuthUrl(), appid) + params;
            Constant.start3011APP(activity, url);
            LogHelper.d("打开3011app:" + (String.format(Constant.getAppAuthUrl(), appid) + params));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void setPassword() {
        Account account = AccountManager.with().getAccount();
        // Marks the current account as having a password and saves it under its username with
        // APP_AUTH; the callback only logs.
        account.setHasPassword(1);
        AccountManager.with().save(account, account.getUsername(), AuthType.APP_AUTH, new Callback.Callable<Boolean>() {
            @Override
            public void call(Boolean result) {
                if (!result) {
                    LogHelper.d("修改安全密码成功");
                } else {
                    LogHelper.d("修改安全密码失败");
                }
            }
        });
    }

    @JavascriptInterface
    public void back() {
        webView.goBack();
    }

    @JavascriptInterface
    public String getVersion() {
        // Fixed version string reported to the page.
        return "2.1.7";
    }

    // 获取设备信息
    @JavascriptInterface
    public String getDeviceInfo() {
        String deviceInfo = DeviceHelper.getDeviceInfo();
        LogHelper.d("设备信息：" + deviceInfo);
        return deviceInfo;
    }

    @JavascriptInterface
    // 用外部应用打开url
    public boolean loadUrlToWeb(String url) {
        try {
            // An empty URL is accepted and ignored, while null throws and returns false. Any other
            // URL goes to the main-thread handler as an OPEN_URL message, which starts an
            // ACTION_VIEW intent.
            if (url.isEmpty()) {
                return true;
            }
            Message message = new Message();
            message.obj = url;
            message.what = OPEN_URL;
            handler.sendMessage(message);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getDeviceType() {
        // Fixed device type code returned to the page.
        return "1";
    }
}
