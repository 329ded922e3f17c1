/*
 * Holds the four fields of a P2P transaction request. P2PPayload's constructor copies each one, by
 * getter and setter, into the payload sent to the POS.
 */
package com.obronex.OfflinePOSSDK.model;

/**
 * Model Class to hold a P2P transaction request
 */
public class P2PRequest {
    private String deviceIdentifier;
    /**
     * The transaction is taken by reference, so a P2PPayload built from this request shares the
     * same Transaction object.
     */
    private Transaction transInfo;
    private String appKey;
    private String username;

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public Transaction getTransInfo() {
        return transInfo;
    }

    public void setTransInfo(Transaction transInfo) {
        this.transInfo = transInfo;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
