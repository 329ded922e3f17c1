package com.obronex.OfflinePOSSDK.model;

/**
 * Bean class for LOGIN command on local operation mode
 */
public class LocalLoginPayload  extends LocalCommandPayload {
    public LocalLoginPayload(String username, String appKey,String EnvType) {
        // Always sends TxnType "LOGIN" with no extra fields.
        super(username, appKey,EnvType, LocalTxnType.LOGIN);
    }
}
