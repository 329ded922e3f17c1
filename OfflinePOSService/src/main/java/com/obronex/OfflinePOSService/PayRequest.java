/*
 * Body of the card sale command: the user plus the transaction, which the tests send as amount and
 * orderId.
 */
package com.obronex.OfflinePOSService;

import com.obronex.OfflinePOSSDK.model.Transaction;

/**
 * Message of the card sale command
 */
public class PayRequest extends BasicRequest {
    private Transaction transaction;

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }
}
