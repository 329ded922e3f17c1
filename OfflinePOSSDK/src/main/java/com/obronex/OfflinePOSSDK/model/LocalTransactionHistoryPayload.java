package com.obronex.OfflinePOSSDK.model;

/**
 * Bean Class to hold TXN_HISTORY command API payload.
 */
public class LocalTransactionHistoryPayload extends LocalCommandPayload{
    public LocalTransactionHistoryPayload(String username, String appKey,String EnvType) {
        // Always sends TxnType "TXN HISTORY" and carries no filter fields.
        super(username, appKey, EnvType,LocalTxnType.TXN_HISTORY);
    }
}
