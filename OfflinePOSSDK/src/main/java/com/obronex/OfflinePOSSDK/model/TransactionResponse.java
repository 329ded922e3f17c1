/*
 * Carries the result of a sale, refund, void, details or history command. The service tests parse
 * it with Gson from the last WebSocket frame and check success, txnID and, for history, the txnID
 * of each listed transaction.
 */
package com.obronex.OfflinePOSSDK.model;

import java.util.List;

/**
 * Model class to hold Response for sale, refund, void, details and history commands
 */
public class TransactionResponse {
    /**
     * For a declined command this carries the terminal's text, such as Transaction not found, as
     * the tests check.
     */
    private String msg;
    private String msgCode;
    /**
     * It is a Boolean rather than a boolean, so Gson leaves it null when the JSON has no success
     * field.
     */
    private Boolean success;

    /**
     * A void and a details lookup report the sale's own txnID, while a refund reports a new one.
     */
    private String txnID;
    /**
     * The transactions listed by a history command.
     */
    private List<TransactionResponse> transactions;


    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getTxnID() {
        return txnID;
    }

    public void setTxnID(String txnID) {
        this.txnID = txnID;
    }

    public List<TransactionResponse> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<TransactionResponse> transactions) {
        this.transactions = transactions;
    }
}
