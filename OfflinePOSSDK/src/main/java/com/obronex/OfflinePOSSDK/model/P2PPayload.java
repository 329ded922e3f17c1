package com.obronex.OfflinePOSSDK.model;

/**
 * Bean class to hold the fields of a P2P request, the transaction among them, in the command sent
 * to the POS
 */
public class P2PPayload extends P2PRequest {

    /**
     * All four fields are copied. transInfo is the same Transaction object, not a copy.
     */
    public P2PPayload(P2PRequest req) {
        setDeviceIdentifier(req.getDeviceIdentifier());
        setTransInfo(req.getTransInfo());
        setAppKey(req.getAppKey());
        setUsername(req.getUsername());
    }
}
