package com.obronex.OfflinePOSSDK.model;

/**
 * Bean class for VOID command via local operation on the POS App
 */
public class LocalVoidPayload  extends LocalCommandPayload  {
    private String txnID;

    public LocalVoidPayload(String username, String appKey, String txnID,String EnvType) {
        // EnvType comes last, after txnID, in this constructor.
        super(username, appKey,EnvType, LocalTxnType.VOID);
        this.txnID = txnID;
    }

    public String getTxnID() {
        return txnID;
    }

    public void setTxnID(String txnID) {
        this.txnID = txnID;
    }
}
