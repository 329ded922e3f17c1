/*
 * TXN_DETAILS command payload that adds a transaction ID and an external reference number to the
 * base fields.
 */
package com.obronex.OfflinePOSSDK.model;

/**
 * Bean SDK Class For TransactionDetails on local operation mode
 */
public class LocalTransactionDetailsPayload extends LocalCommandPayload {
    private String txnID;
    private String externalRefNumber;
    /**
     * EnvType comes last here but third in LocalP2PRefundPayload; all of these arguments are
     * Strings, so a swapped order compiles, and neither ID is checked for null.
     */
    public LocalTransactionDetailsPayload(String username, String appKey, String txnID, String extRefNum,String EnvType) {
        super(username, appKey,EnvType,LocalTxnType.TXN_DETAILS);
        this.txnID = txnID;
        this.externalRefNumber=extRefNum;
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
}
