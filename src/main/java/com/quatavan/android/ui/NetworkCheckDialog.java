/*
 * Shows a diagnostic dialog that probes several hosts one after another and builds an HTML report
 * in one shared string. Showing the dialog, or pressing retry, calls runChecks, which resets the
 * report and chains pingHost calls through nested callbacks, so each host is probed only after the
 * previous probe has finished. pingHost resolves the host on a pooled thread and appends a masked
 * address, then httpCheck times an HTTP GET and appends a coloured latency, with report edits
 * posted through YWUtils.mainThread. The displayStopped flag keeps showMessage from writing to the
 * view outside the window between start() and dismissal.
 */
package com.quatavan.android.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("DefaultLocale")
public class NetworkCheckDialog extends ConfirmDialog {
    /**
     * Starts true so nothing reaches the view before start(); start() clears it and onDismiss sets
     * it again.
     */
    private boolean displayStopped = true;
    /**
     * The report grows across the whole chain of checks; only runChecks resets it, and every
     * callback appends to it.
     */
    private String message;
    /**
     * Runs the blocking DNS lookups off the main thread; onDismiss shuts it down.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private TextView messageView;

    public NetworkCheckDialog() {
        super(R.string.quatavan_checknet_title);
        setCanceledOnTouchOutside(false);
        // The inherited message view is left-aligned and sized at 14sp times the system font
        // scale, because the report runs over several lines.
        messageView = findViewById(R.id.ywMessage);
        messageView.setGravity(Gravity.START);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, YWUtils.spToPx(14.0F) * SdkStore.getSysFontScale());
        setNegativeButton(R.string.quatavan_retry_text, new YWValueListener<ConfirmDialog>() {
            @Override
            public void onValue(ConfirmDialog value) {
                // Reruns the whole chain; runChecks assigns message instead of appending, so the
                // previous report is discarded.
                runChecks();
            }
        }).setPositiveButton(R.string.quatavan_close_text, new YWValueListener<ConfirmDialog>() {
            @Override
            public void onValue(ConfirmDialog value) {
                // Calls the parent's dismiss directly because this class overrides dismiss() to do
                // nothing.
                NetworkCheckDialog.super.dismiss();
            }
        });
    }

    private void runChecks() {
        // The connection type is shown at once, before any network work starts.
        message = formatLabel("网络连接");
        showMessage(message += formatValue(YWUtils.getNetworkType()));
        // Each label is appended just before its pingHost call, so the address and latency
        // appended later follow it. The nested callbacks ignore their Boolean and always go on, in
        // this order: an external site over http, the same site over https, the user phone URL,
        // the user API URL, then the pay phone URL.
        message += formatLabel("<br/>网络测试");
        // 网络检查
        pingHost("http://m.baidu.com/", new YWValueListener<Boolean>() {
            @Override
            public void onValue(Boolean value) {
                // 网络检查
                message += formatLabel("<br/>网络测试");
                pingHost("https://m.baidu.com/", new YWValueListener<Boolean>() {
                    @Override
                    public void onValue(Boolean value) {
                        // 服务端检查
                        message += formatLabel("<br/>服务测试");
                        pingHost(SdkStore.getUserPhoneUrl(""), new YWValueListener<Boolean>() {
                            @Override
                            public void onValue(Boolean value) {
                                // 服务端检查
                                message += formatLabel("<br/>服务测试");
                                pingHost(SdkStore.getUserApiUrl(""), new YWValueListener<Boolean>() {
                                    @Override
                                    public void onValue(Boolean value) {
                                        // 支付检查
                                        message += formatLabel("<br/>服务测试");
                                        pingHost(SdkStore.getPayPhoneUrl(""), new YWValueListener<Boolean>() {
                                            // The chain ends after the payment host, so the last
                                            // callback has nothing left to do.
                                            @Override
                                            public void onValue(Boolean value) {
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    private void showMessage(String msg) {
        // While the dialog is not running, the view is skipped but message still grows, so the
        // next call after start() shows everything collected so far.
        if (!displayStopped) {
            messageView.setText(Html.fromHtml(msg));
        }
    }

    private String formatLabel(String s) {
        // For example, formatLabel("x") gives "<font color='#FF9800'>x：</font>", which uses a
        // full-width colon.
        return String.format("<font color='#FF9800'>%s：</font>", s);
    }

    private String formatValue(String s) {
        return String.format("<font color='white'>%s</font>", s);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops later showMessage calls from reaching the view, then shuts down the pool so it
        // accepts no new lookups.
        displayStopped = true;
        executor.shutdown();
        super.onDismiss(dialog);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key, on its down action, is the other way to close the dialog, again through
        // the parent's dismiss; the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            super.dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // The checks start each time the dialog is shown.
        runChecks();
    }

    private void httpCheck(final String url, final YWValueListener<Boolean> listener) {
        // The start time is taken before the request, so the latency covers the whole GET.
        final long startTime = System.currentTimeMillis();
        YWUtils.httpGet(url, null, new YWHttpListener() {
            @Override
            public void onSuccess(Response response) throws Throwable {
                YWUtils.mainThread(new YWUtils.Worker() {
                    @Override
                    public void onRunning() throws Throwable {
                        // On success, 850 ms is appended as "850ms" coloured #00CD00, and the
                        // chain continues.
                        message += formatLatency(System.currentTimeMillis() - startTime);
                        showMessage(message);
                        listener.onValue(true);
                    }
                });
            }

            @Override
            public void onFailure(Throwable e, String response) {
                YWLogger.e(e, response);
                YWUtils.mainThread(new YWUtils.Worker() {
                    @Override
                    public void onRunning() throws Throwable {
                        // On failure, the elapsed time is appended with a "-" before it, e.g. 2300
                        // ms becomes "-" followed by "2300ms" in #EE2C2C. This branch also reports
                        // true, so the chain never stops.
                        message += "-" + formatLatency(System.currentTimeMillis() - startTime);
                        showMessage(message);
                        listener.onValue(true);
                    }
                });
            }
        });
    }

    @Override
    public void start() {
        super.start();
        // Cleared only after super.start(), so any report writes during the parent's start are
        // suppressed.
        displayStopped = false;
    }

    @Override
    public void dismiss() {
        // 忽略普通关闭请求，仅通过关闭按钮或返回键关闭
    }

    private void pingHost(final String url, final YWValueListener<Boolean> listener) {
        executor.execute(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                String hostAddress = InetAddress
                        .getByName(url.replaceAll("^http[s]?://", "").replaceAll("[:/].*$", ""))
                        .getHostAddress()
                        .replaceAll("(?<=\\d)\\d(?=\\d)", "*")
                        .replaceAll("(?<=\\d)\\d", "*");
                YWUtils.mainThread(new YWUtils.Worker() {
                    @Override
                    public void onRunning() throws Throwable {
                        // The address is posted to the main thread, and httpCheck is then started
                        // from this pool thread.
                        message += hostAddress + "... ";
                        showMessage(message);
                    }
                });
                httpCheck(url, listener);
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                YWUtils.mainThread(new YWUtils.Worker() {
                    @Override
                    public void onRunning() throws Throwable {
                        // If resolving fails, a placeholder address and "-1" are written instead
                        // of a latency, and the chain continues with true.
                        message += "UNKNOWN... -1";
                        showMessage(message);
                        listener.onValue(true);
                    }
                });
            }
        });
    }

    private String formatLatency(long latency) {
        // For example, a latency of 1500 gives "<font color='#e0aa21'>1500ms</font>".
        return String.format("<font color='%s'>%sms</font>", latencyColor(latency), latency);
    }

    private String latencyColor(long latency) {
        // There are three bands: up to 1000 ms, up to 2000 ms, and anything above that.
        if (latency <= 1000) {
            return "#00CD00";
        } else if (latency <= 2000) {
            return "#e0aa21";
        } else {
            return "#EE2C2C";
        }
    }
}
