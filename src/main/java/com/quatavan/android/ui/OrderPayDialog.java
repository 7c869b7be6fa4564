/*
 * Carries a payment from creating the order to reporting the result. start() posts the order to
 * the pay server, the reply's amount and order number are copied into payInfo, and showPayment
 * either passes store payments to the platform or opens a web payment page. The page reports
 * completion through JavaScript bridge methods that call checkOrder, and an order that is not
 * confirmed is queried again through a Handler up to maxRetries times, one second apart, before a
 * cancel or error result is reported. checkOrder, retryTask and retryOrderCheck share orderNumber,
 * payType and retryCount, and dismiss() drops any pending retry.
 */
package com.quatavan.android.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.data.ApiResponse;
import com.quatavan.android.data.YWOrderResult;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWJson;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订单创建与支付
 */
@SuppressLint("JavascriptInterface")
public class OrderPayDialog extends LoadingDialog {
    /**
     * Bound to the Looper of the thread that builds the dialog; it schedules retryTask.
     */
    private Handler handler = new Handler();
    private final QuataVanPay payInfo;
    /**
     * Null until showPayment opens the web page, and it stays null on the store-pay path.
     */
    private WebViewDialog payDialog;

    public OrderPayDialog(QuataVanPay payInfo) {
        super(R.string.quatavan_order_create);
        setCanceledOnTouchOutside(false);
        // payInfo is both the source of the request and a target that is changed later by
        // reflection.
        this.payInfo = payInfo;
    }

    /**
     * 创建订单
     */
    private void createOrder() {
        // 支持扩展参数，以JSON格式存入
        String caller = SdkStore.getPayPhoneUrl("/game/init");
        // Every request field except the payment code, which comes from SdkStore, is read from
        // payInfo.
        YWHashMap params = new YWHashMap()
                .put("extInfo", payInfo.getExtInfo())
                .put("product", payInfo.getProductName())
                .put("productId", payInfo.getProductId())
                .put("orderMoneyFen", payInfo.getProductPrice())
                .put("serverId", payInfo.getServerId())
                .put("roleId", payInfo.getRoleId())
                .put("roleName", payInfo.getRoleName())
                .put("payWayCode", SdkStore.getPaymentCode());
        // 订单参数签名
        if (!TextUtils.isEmpty(payInfo.getExtInfo()) && payInfo.getExtInfo().contains("{")) {
            // extSign is sent only when extInfo is non-empty and contains "{", that is, the JSON
            // form; plain-text extInfo is sent unsigned.
            params.put("extSign", payInfo.getExtSign());
        }
        YWUtils.httpPost(caller, params, new YWHttpListener(this) {
            @Override
            public void onSuccess(Response response) throws Throwable {
                // 数据验证
                ApiResponse apiData = checkSuccess(response);
                // 转换为对象
                final YWOrderResult orderResult = new YWOrderResult();
                // The validated response data is mapped onto a new YWOrderResult. The server's
                // orderMoneyFen then overwrites payInfo.productPrice, and its orderNum fills
                // payInfo.orderNum, so later result callbacks carry the server's values.
                YWJson.toBean(apiData.getData(), orderResult);
                // 覆盖值
                copyFieldValue(orderResult, "orderMoneyFen", payInfo, "productPrice");
                copyFieldValue(orderResult, "orderNum", payInfo, "orderNum");
                showPayment(orderResult);
            }

            @Override
            public void onFailure(Throwable e, String response) {
                super.onFailure(e, response);
                // If creating the order fails, an error dialog is shown instead of a payment page.
                showOrderError(e, response);
            }
        });
    }

    @Override
    public void dismiss() {
        // Removes any queued retryTask so that no order check fires after this dialog closes.
        handler.removeCallbacks(retryTask);
        super.dismiss();
    }

    // 检查订单次数
    private final int maxRetries = 3;
    // 订单号
    private String orderNumber;
    // 支付结果
    private int payType;
    // 重试次数
    private int retryCount;

    // 重试结果
    private void retryOrderCheck(String orderNumber, int type) {
        // retryCount counts re-queries, not checks. The first check plus three retries makes four
        // queries; when the fourth fails, the outcome is reported and the counter is reset to 0.
        if (retryCount < maxRetries) {
            retryCount += 1;
            handler.postDelayed(retryTask, 1000);
            return;
        }
        retryCount = 0;
        if (type == 2) {
            // Type 2 comes from closing the payment page, so running out of retries is reported as
            // a cancel; any other type is reported as an error.
            SdkCore.getPlatform().onPayment(QuataVanState.ofCancel(""), payInfo);
        } else {
            SdkCore.getPlatform().onPayment(QuataVanState.ofError(""), payInfo);
        }
        payDialog.dismiss();
    }

    // 校验订单
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // Reads the fields rather than captured values, so it always re-checks the most recent
            // order number and type stored by checkOrder.
            checkOrder(orderNumber, payType);
        }
    };

    @Override
    public void start() {
        // Order creation begins as soon as the loading dialog starts.
        super.start();
        // 立即执行
        createOrder();
    }

    private void copyFieldValue(Object source, String sourceName, Object target, String targetName) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, not inherited
            // ones. A missing field or a failed access is logged and leaves the target unchanged.
            Field sourceField = source.getClass().getDeclaredField(sourceName);
            sourceField.setAccessible(true);
            Field targetField = target.getClass().getDeclaredField(targetName);
            targetField.setAccessible(true);
            targetField.set(target, sourceField.get(source));
        } catch (Throwable e) {
            YWLogger.e(e, "Order assignment failed");
        }
    }

    private void showPayment(final YWOrderResult orderResult) {
        // 补全角色信息
        mergeRoleInfo(SdkStore.getRole(), payInfo);
        // 做苹果支付
        if (orderResult.isAppStorePay()) {
            // For store payment the platform receives payInfo directly, with no web page and no
            // order check here.
            SdkCore.getPlatform().onPayment(payInfo);
            return;
        }
        (payDialog = new WebViewDialog(getStringRes(R.string.quatavan_payment_title)) {
            @Override
            public void applyLayoutParams(WindowManager.LayoutParams lp) {
                // In landscape, while the floating widget is showing, the page is anchored
                // bottom-left so it doesn't cover the widget; otherwise it sits bottom-right.
                super.applyLayoutParams(lp);
                // 悬浮窗位置变更
                if (YWUtils.getScreenWidth() > YWUtils.getScreenHeight() && YWUIFloating.getInstance().isShowing()) {
                    lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                } else {
                    lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                }
            }

            // 支付完成的结果返回
            @Keep
            @JavascriptInterface
            public void gamePayFinishJS(String orderNum, final int type) {
                YWLogger.d("%s %d", orderNum, type);
                try {
                    // The order number from the page replaces payInfo's before the check, so both
                    // the status query and the final callbacks use it.
                    Field field = payInfo.getClass().getDeclaredField("orderNum");
                    field.setAccessible(true);
                    field.set(payInfo, orderNum);
                } catch (Throwable e) {
                    YWLogger.w(e, "订单赋值错误!");
                }
                showLoadingMessage("获取订单信息");
                // type is passed through and later decides between a cancel and an error result.
                checkOrder(orderNum, type);
            }

            @Keep
            @JavascriptInterface
            public void hideCloseButtonJS() {
                YWLogger.d("");
                // Posted to the main thread because WebView calls JavascriptInterface methods on a
                // background thread.
                YWUtils.mainThread(new YWUtils.Worker() {
                    @Override
                    public void onRunning() throws Throwable {
                        // With cancel turned off, the user can no longer close the page, so
                        // onCancel and its order check won't run.
                        setCancelable(false);
                    }
                });
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                // Closing the page counts as type 2, so the order is still queried and, if still
                // unpaid after the retries, reported as a cancel.
                YWLogger.d("pay onCancel");
                // 关闭则查询订单状态
                gamePayFinishJS(payInfo.getOrderNum(), 2);
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Consumes the back key so it cannot close the payment page.
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        }).setCanceledOnTouchOutside(false);
        // loadUrl returns the dialog, so the page is loaded and shown in one chain.
        payDialog.loadUrl(orderResult.getPayUrl()).start();
    }

    private void checkOrder(String orderNumber, int result) {
        // Stored in fields so that retryTask can repeat this exact query.
        this.orderNumber = orderNumber;
        this.payType = result;
        String caller = SdkStore.getPayPhoneUrl("/game/order_info");
        Map<String, Object> params = new HashMap<>();
        params.put("orderNum", this.orderNumber);
        params.put("gameId", SdkStore.getInitResult().getGameId());
        params.put("userId", SdkStore.getLoginResult().getUser().getUserId());
        YWUtils.httpGet(caller, params, new YWHttpListener(this) {
            @Override
            public void onSuccess(Response response) throws Throwable {
                // A "data" value of "1" means the order is confirmed. Any other value, malformed
                // JSON or an HTTP failure takes the same retry path.
                String text = response.body().string();
                YWLogger.d("checkOrder -- onSuccess:%s", text);
                // 订单凭证响应
                try {
                    JSONObject json = new JSONObject(text);
                    if ("1".equals(json.optString("data"))) {
                        // On confirmation the page is closed first, then success is reported with
                        // the updated payInfo.
                        payDialog.dismiss();
                        SdkCore.getPlatform().onPayment(QuataVanState.ofSuccess(""), payInfo);
                    } else {
                        retryOrderCheck(OrderPayDialog.this.orderNumber, payType);
                    }
                } catch (Exception e) {
                    YWLogger.e(e, "checkOrder error");
                    retryOrderCheck(OrderPayDialog.this.orderNumber, payType);
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                super.onFailure(e, response);
                YWLogger.d("checkOrder -- onFailure:%s", response);
                YWLogger.e(e, "checkOrder -- onFailure");
                retryOrderCheck(OrderPayDialog.this.orderNumber, payType);
            }
        });
    }

    // 补充角色信息
    private void mergeRoleInfo(QuataVanRole role, QuataVanPay pay) {
        // Nothing is merged unless YWUtils.isNotEmpty accepts both the role and the pay object.
        if (!YWUtils.isNotEmpty(role) || !YWUtils.isNotEmpty(pay)) {
            return;
        }
        try {
            List<Field> fields = YWJson.getAllFields(pay.getClass());
            for (Field field : fields) {
                String fName = field.getName();
                // The pay object keeps its own role id, role name and server id.
                if (TextUtils.equals(fName, "roleId")
                        || TextUtils.equals(fName, "roleName")
                        || TextUtils.equals(fName, "serverId")) {
                    continue;
                }
                field.setAccessible(true);
                // 事件特殊处理
                if (TextUtils.equals(fName, "roleEvent")) {
                    // roleEvent is always set to Event.other, whatever the role holds.
                    field.set(pay, QuataVanRole.Event.other);
                    continue;
                }
                Field rField;
                try {
                    // Fields that the role's class does not declare are skipped.
                    rField = role.getClass().getDeclaredField(fName);
                } catch (Throwable e) {
                    YWLogger.d("Get failed：%s", e.getMessage());
                    continue;
                }
                rField.setAccessible(true);
                // A pay value that is an enum is always replaced by the role's value.
                if (field.get(pay).getClass().isEnum()) {
                    field.set(pay, rField.get(role));
                    continue;
                }
                String payValue = String.valueOf(field.get(pay));
                // Other values are replaced only when their string form is "0" or "无"; for
                // example, an int field holding 0 takes the role's value, while one holding 5 is
                // kept.
                if (TextUtils.equals(payValue, "0") || TextUtils.equals(payValue, "无")) {
                    field.set(pay, rField.get(role));
                }
            }
            YWLogger.d("%s", YWJson.toJson(pay));
        } catch (Throwable e) {
            YWLogger.e(e, "Merge failed");
        }
    }

    private void showOrderError(Throwable e, String message) {
        // Cancel reports the end of the payment as a cancel. Retry starts a whole new payment
        // through QuataVanApi.onPay with the same payInfo instead of posting again from this
        // dialog.
        ConfirmDialog.createError(message)
                .setNegativeButton(R.string.quatavan_cancel_text, new YWValueListener<ConfirmDialog>() {
                    @Override
                    public void onValue(ConfirmDialog value) {
                        SdkCore.getInstance().notifyPayEnd(QuataVanState.ofCancel(""), payInfo);
                    }
                })
                .setPositiveButton(R.string.quatavan_retry_text, new YWValueListener<ConfirmDialog>() {
                    @Override
                    public void onValue(ConfirmDialog value) {
                        QuataVanApi.getInstance().onPay(payInfo);
                    }
                })
                .start();
    }
}
