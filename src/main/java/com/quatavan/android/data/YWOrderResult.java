/*
 * Holds an order returned by the server: its number, its amount in fen as text, the payment mode
 * and one of two payment payloads. isAppStorePay is true only when payModel equals "2". getPayUrl
 * reads the link from the regular payment payload.
 */
package com.quatavan.android.data;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.quatavan.android.utils.YWUtils;

/**
 * @Description:下单返回的结果
 */
public class YWOrderResult {

    /**
     * AppStore支付
     */
    private static final String PAY_MODEL_APP_STORE = "2";
    /**
     * 切换支付方式
     */
    @Keep
    private String payModel;
    /**
     * 订单号
     */
    @Keep
    private String orderNum;
    /**
     * 订单金额(分)
     */
    @Keep
    private String orderMoneyFen;
    /**
     * 常规支付信息
     */
    @Keep
    private MainPay mainPayData;
    /**
     * AppStore支付信息
     */
    @Keep
    private IOSPay appstorePayData;

    /**
     * Its accessor is static and dereferences its argument, so it needs a non-null MainPay.
     * getPayUrl guards this.
     */
    @Keep
    public static class MainPay {
        /**
         * 支付链接
         */
        @Keep
        private String payUrl;

        public static String getPayUrl(MainPay mainPay) {
            return mainPay.payUrl;
        }

        @Override
        public String toString() {
            return "MainPay{" +
                    "payUrl='" + payUrl + '\'' +
                    '}';
        }
    }


    @Keep
    public static class IOSPay {
        /**
         * 商品id
         */
        @Keep
        private String appstoreId;
        /**
         * 商品名称
         */
        @Keep
        private String productName;

        @Override
        public String toString() {
            return "IOSPay{" +
                    "appstoreId='" + appstoreId + '\'' +
                    ", productName='" + productName + '\'' +
                    '}';
        }
    }

    /**
     * 是否切换AppStore支付
     *
     * @return 是否切换AppStore支付
     */
    public boolean isAppStorePay() {
        // TextUtils.equals treats a null payModel as not equal, so a missing mode reads as false.
        return TextUtils.equals(payModel, PAY_MODEL_APP_STORE);
    }

    /**
     * 获取支付地址链接
     *
     * @return 支付地址链接
     */
    public String getPayUrl() {
        // A missing payload gives an empty string. A payload whose payUrl is null still returns
        // null, so callers that need text should check for both.
        return YWUtils.isNotEmpty(mainPayData) ? MainPay.getPayUrl(mainPayData) : "";
    }


    /**
     * Prints both payloads through their own toString methods, or "null" when one is absent.
     */
    @Override
    public String toString() {
        return "BROrderResult{" +
                "payModel='" + payModel + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", orderMoneyFen='" + orderMoneyFen + '\'' +
                ", mainPayData=" + mainPayData +
                ", appStorePayData=" + appstorePayData +
                '}';
    }
}
