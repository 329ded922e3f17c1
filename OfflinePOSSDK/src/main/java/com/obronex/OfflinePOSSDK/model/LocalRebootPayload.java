package com.obronex.OfflinePOSSDK.model;

/**
 * Bean class for Reboot command on local operation mode
 */
public class LocalRebootPayload  extends LocalCommandPayload {
    public LocalRebootPayload(String username, String appKey,String EnvType) {

        // Always sends TxnType "REBOOT" with no extra fields.
        super(username, appKey,EnvType, LocalTxnType.REBOOT);
    }
}
