/*
 * Base payload for commands sent to the POS in local mode, holding the username, app key,
 * environment string and a text transaction type. Subclasses call the constructor with a fixed
 * LocalTxnType, which is turned into its wire text once at construction.
 */
package com.obronex.OfflinePOSSDK.model;

/**
 * Bean class to hold local command payload
 */
public class LocalCommandPayload {
    private String username;
    private String appKey;
    private String EnvType;
    private String TxnType;

    public enum LocalTxnType {
        SALE_CARD, VOID, TXN_HISTORY,TXN_DETAILS,STATUS,LOGIN,REBOOT,SETTIME,REFUND
    }

    public LocalCommandPayload(String username, String appKey, String EnvType,LocalTxnType txnType) {
        this.username = username;
        this.appKey = appKey;
        this.EnvType=EnvType;
        // Maps each enum value to its wire text: STATUS becomes "DEVICE INFO", SALE_CARD becomes
        // "SALE", and the two TXN_ values use a space instead of an underscore. A null txnType
        // throws NullPointerException here, and an enum value without a case leaves TxnType null.
        switch (txnType) {
            case VOID:
                this.TxnType = "VOID";
                break;
            case STATUS:
                this.TxnType = "DEVICE INFO";
                break;
            case SALE_CARD:
                this.TxnType="SALE";
                break;
            case TXN_DETAILS:
                this.TxnType="TXN DETAILS";
                break;
            case TXN_HISTORY:
                this.TxnType="TXN HISTORY";
                break;
            case LOGIN:
                this.TxnType="LOGIN";
                break;
            case REBOOT:
                this.TxnType="REBOOT";
                break;
            case SETTIME:
                this.TxnType="SETTIME";
                break;
            case REFUND:
                this.TxnType="REFUND";
                break;
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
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

    /**
     * Accepts any string and bypasses the enum mapping done in the constructor.
     */
    public void setTxnType(String txnType) {
        TxnType = txnType;
    }
}
