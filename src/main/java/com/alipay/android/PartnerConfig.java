/*
 * Constants for Alipay payment integration: the partner ID, the seller account that receives
 * payments, the private key used to sign requests, Alipay's public key, and the file name of the
 * Alipay secure-payment plugin APK.
 */
package com.alipay.android;

public class PartnerConfig {

    //合作者身份ID
    public static final String PARTNER = "YOUR_PARTNER_ID";

    //商户收款的支付宝账号
    public static final String SELLER = "YOUR_PARTNER_ID";

    //生成签名的私钥
    public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";

    //支付宝的公钥
    public static final String RSA_ALIPAY_PUBLIC =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCfG5mphhQOkt4hmz/J63wBHGAu" +
        "JnctT4DRt131 8futmT4i23cz0SCc4xhGFTwPLQPSwkggPWSrSKBO5V7dHobVrO4g" +
        "RTncUeolRw7MmLouyRXopF1m goBJanAkhTuoAl4Dtslfidkaqtc3APSmgVcRDarK" +
        "2+kKU9NgQ3/Ebcb6UQIDAQAB";

    //支付宝安全支付服务apk的名称
    public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
}
