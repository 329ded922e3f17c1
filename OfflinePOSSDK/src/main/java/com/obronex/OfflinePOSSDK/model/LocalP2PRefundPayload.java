/*
 * Command payload that adds a transaction ID, an external reference and an amount to the base
 * fields. The caller passes the transaction type, so the same class can carry REFUND or any other
 * LocalTxnType.
 */
package com.obronex.OfflinePOSSDK.model;

/**
 * Bean class to hold the payload for transaction based operations that will be performed on local POS
 */
public class LocalP2PRefundPayload extends LocalCommandPayload {


    String txnID;
    String externalRefNumber;
    /**
     * A boxed Double filled from the primitive constructor argument, so it is non-null after
     * construction and getAmount can unbox it without a null check.
     */
    Double amount;

    public LocalP2PRefundPayload(String username, String appKey,String EnvType,double amount, String txnID,String externalRefNumber,LocalTxnType txnType) {
        super(username, appKey,EnvType,txnType);
        this.txnID = txnID;
        this.externalRefNumber=externalRefNumber;
        this.amount=amount;
    }

    public String getTxnID() {
        return txnID;
    }

    public void setTxnID(String txnID) {
        this.txnID = txnID;
    }

    public String getExternalRefNumber() {
        return externalRefNumber;
    }

    public void setExternalRefNumber(String externalRefNumber) {
        this.externalRefNumber = externalRefNumber;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
