package com.obronex.OfflinePOSSDK.model;

/**
 * Model class to hold server response for most of the transaction payloads
 */
public class LocalP2PResponseTransaction extends LocalP2PResponse {
    // Property to hold  server response
    private TransactionResponse serverResp;

    /**
     * For sale, void, refund and other transaction replies.
     */
    public TransactionResponse getServerResp() {
        return serverResp;
    }

    public void setServerResp(TransactionResponse serverResp) {
        this.serverResp = serverResp;
    }
}
