/*
 * Sale payload built from a P2PRequest through the P2PPayload constructor, adding the environment,
 * a type that starts as "SALE", the payment mode and a nonce.
 */
package com.obronex.OfflinePOSSDK.model;

public class LocalPaymentPayload extends P2PPayload{
    private String EnvType;
    private String TxnType = "SALE";
    private String PaymentMode;
    /**
     * Not set by the constructor, so it stays null until setNounce is called.
     */
    private String nounce;

    public LocalPaymentPayload(P2PRequest req,String env) {
        super(req);
        // Copied once from the request's transaction info; a null request or null transaction info
        // fails with NullPointerException here if not earlier.
        this.PaymentMode=req.getTransInfo().getPaymentMode();
        this.EnvType=env;
    }

    public String getEnvType() {
        return EnvType;
    }

    public void setEnvType(String envType) {
        EnvType = envType;
    }

    public String getTxnType() {
        return TxnType;
    }

    public void setTxnType(String txnType) {
        TxnType = txnType;
    }

    public String getPaymentMode() {
        return PaymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        PaymentMode = paymentMode;
    }

    public String getNounce() {
        return nounce;
    }

    public void setNounce(String nounce) {
        this.nounce = nounce;
    }
}
