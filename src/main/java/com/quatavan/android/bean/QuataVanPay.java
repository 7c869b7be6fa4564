/*
 * Carries one payment request: product, order, currency, exchange-rate and signature fields, all
 * held as strings, plus every role field inherited from QuataVanRole, so the paying character
 * travels with the order. Most setters assign and return this, so a request can be built in one
 * chain. Each of the fifteen parent setters is overridden only to narrow its return type to
 * QuataVanPay, which lets pay setters follow role setters in the same chain. setExtSign returns
 * nothing, so it can only end a chain or stand alone.
 */
package com.quatavan.android.bean;

import android.support.annotation.Keep;

@Keep
public class QuataVanPay extends QuataVanRole {
    /*其他信息*/
    @Keep
    private String extInfo = "";
    /*支付给游戏的参数*/
    @Keep
    private String productId;
    /*支付给游戏的参数*/
    @Keep
    private String productName;
    /**
     * Kept as text; nothing in this class parses or checks it as a number.
     */
    @Keep
    private String productPrice;
    @Keep
    private String orderNum;
    @Keep
    private String productCount = "1";
    @Keep
    private String productDesc = "无";
    @Keep
    private String currencyName = "金币";
    @Keep
    private String exchangeRate;
    /*签名*/
    @Keep
    private String extSign;

    @Keep
    public String getCurrencyName() {
        return currencyName;
    }

    @Keep
    public String getExchangeRate() {
        return exchangeRate;
    }

    @Keep
    public String getExtInfo() {
        return extInfo;
    }

    @Keep
    public String getExtSign() {
        return extSign;
    }

    @Keep
    public String getOrderNum() {
        return orderNum;
    }

    @Keep
    public String getProductCount() {
        return productCount;
    }

    @Keep
    public String getProductDesc() {
        return productDesc;
    }

    @Keep
    public String getProductId() {
        return productId;
    }

    @Keep
    public String getProductName() {
        return productName;
    }

    @Keep
    public String getProductPrice() {
        return productPrice;
    }

    @Keep
    public QuataVanPay setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
        return this;
    }

    @Keep
    public QuataVanPay setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
        return this;
    }

    @Keep
    public QuataVanPay setExtInfo(String extInfo) {
        this.extInfo = extInfo;
        return this;
    }

    /**
     * Returns void unlike the other setters, so a chain must stop here: new
     * QuataVanPay().setProductId(id).setExtSign(sign) compiles, but nothing can be chained after
     * the call.
     */
    @Keep
    public void setExtSign(String extSign) {
        this.extSign = extSign;
    }

    @Keep
    public QuataVanPay setProductCount(String productCount) {
        this.productCount = productCount;
        return this;
    }

    @Keep
    public QuataVanPay setProductDesc(String productDesc) {
        this.productDesc = productDesc;
        return this;
    }

    @Keep
    public QuataVanPay setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    @Keep
    public QuataVanPay setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    @Keep
    public QuataVanPay setProductPrice(String productPrice) {
        this.productPrice = productPrice;
        return this;
    }

    /*-----------------------------------父类方法----------------------------------------*/
    @Override
    @Keep
    public QuataVanPay setBalance(String balance) {
        // The cast cannot fail because the parent setter returns this, and this object is a
        // QuataVanPay; the same holds for every override below.
        return (QuataVanPay) super.setBalance(balance);
    }

    @Override
    @Keep
    public QuataVanPay setCreateTime(String createTime) {
        return (QuataVanPay) super.setCreateTime(createTime);
    }

    @Override
    @Keep
    public QuataVanPay setGender(Gender gender) {
        return (QuataVanPay) super.setGender(gender);
    }

    @Override
    @Keep
    public QuataVanPay setPartyId(String partyId) {
        return (QuataVanPay) super.setPartyId(partyId);
    }

    @Override
    @Keep
    public QuataVanPay setPartyName(String partyName) {
        return (QuataVanPay) super.setPartyName(partyName);
    }

    @Override
    @Keep
    public QuataVanPay setProfession(String profession) {
        return (QuataVanPay) super.setProfession(profession);
    }

    @Override
    @Keep
    public QuataVanPay setReincarnation(String reincarnation) {
        return (QuataVanPay) super.setReincarnation(reincarnation);
    }

    @Override
    @Keep
    public QuataVanPay setRoleEvent(Event roleEvent) {
        return (QuataVanPay) super.setRoleEvent(roleEvent);
    }

    @Override
    @Keep
    public QuataVanPay setRoleId(String roleId) {
        return (QuataVanPay) super.setRoleId(roleId);
    }

    @Override
    @Keep
    public QuataVanPay setRoleLevel(String roleLevel) {
        return (QuataVanPay) super.setRoleLevel(roleLevel);
    }

    @Override
    @Keep
    public QuataVanPay setRoleName(String roleName) {
        return (QuataVanPay) super.setRoleName(roleName);
    }

    @Override
    @Keep
    public QuataVanPay setRolePower(String rolePower) {
        return (QuataVanPay) super.setRolePower(rolePower);
    }

    @Override
    @Keep
    public QuataVanPay setServerId(String serverId) {
        return (QuataVanPay) super.setServerId(serverId);
    }

    @Override
    @Keep
    public QuataVanPay setServerName(String serverName) {
        return (QuataVanPay) super.setServerName(serverName);
    }

    /**
     * Every parent setter needs an override like this one. If one is left out, a chain through
     * that setter returns QuataVanRole and the pay setters no longer compile after it.
     */
    @Override
    @Keep
    public QuataVanPay setVipLevel(String vipLevel) {
        return (QuataVanPay) super.setVipLevel(vipLevel);
    }
}
