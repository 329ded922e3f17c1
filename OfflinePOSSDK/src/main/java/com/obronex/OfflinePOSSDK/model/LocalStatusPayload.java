package com.obronex.OfflinePOSSDK.model;

/**
 * Bean class for command to query status of the POS
 */
public class LocalStatusPayload extends LocalCommandPayload {


    public LocalStatusPayload(String username, String appKey,String EnvType) {
        // Sends TxnType "DEVICE INFO", not "STATUS".
        super(username, appKey,EnvType,LocalTxnType.STATUS);
    }
}
