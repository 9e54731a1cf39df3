/*
 * Holds the WeChat app id that WXPayEntryActivity passes to WXAPIFactory, and the package value
 * for WeChat app payments.
 */
package com.talvevia.yjtshare;

public class Constants {

    /**
     * 微信开放平台的AppId，发布前替换为本应用申请到的值
     */
    public static final String AppId = "wx0000000000000000";

    /**
     * 微信APP支付的扩展字段
     */
    public static final String PackageValue = "Sign=WXPay";
}
