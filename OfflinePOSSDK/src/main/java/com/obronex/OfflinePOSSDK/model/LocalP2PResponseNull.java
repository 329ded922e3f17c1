package com.obronex.OfflinePOSSDK.model;

/**
 * Model class to hold server response for commands with null response
 */
public class LocalP2PResponseNull extends LocalP2PResponse{
    // Property to hold  server response
    private NullResponse serverResp;

    /**
     * For commands whose reply carries no useful body.
     */
    public NullResponse getServerResp() {
        return serverResp;
    }

    public void setServerResp(NullResponse serverResp) {
        this.serverResp = serverResp;
    }
}
