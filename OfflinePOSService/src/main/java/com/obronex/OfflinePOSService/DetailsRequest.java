package com.obronex.OfflinePOSService;

/**
 * Message of the transaction details command: the transaction by txnId, else by orderId
 */
public class DetailsRequest extends BasicRequest {
    /**
     * Either field may be absent, which leaves it null. The tests name a sale by orderId alone.
     */
    private String txnId;
    private String orderId;

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
