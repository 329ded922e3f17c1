package com.obronex.OfflinePOSSDK.model;

/**
 * Model class to hold server response for Diagnostic Information request
 */
public class LocalP2PResponseDiagInfo extends LocalP2PResponse {
    // Property to hold  server response
    private DiagInfoResponse serverResp;

    /**
     * Holds the device diagnostic fields such as battery, signal and serial number.
     */
    public DiagInfoResponse getServerResp() {
        return serverResp;
    }

    public void setServerResp(DiagInfoResponse serverResp) {
        this.serverResp = serverResp;
    }

}
