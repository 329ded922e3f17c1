/*
 * Body of the void command: the user and the txnId of the transaction to void.
 */
package com.obronex.OfflinePOSService;

/**
 * Message of the void command
 */
public class VoidRequest extends BasicRequest {
    private String txnId;

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }
}
