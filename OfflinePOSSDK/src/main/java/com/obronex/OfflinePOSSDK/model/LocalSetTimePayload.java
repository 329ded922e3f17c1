/*
 * SETTIME command payload that adds a system time string to the base fields.
 */
package com.obronex.OfflinePOSSDK.model;

/**
 * Bean class for SETTIME command on local operation mode
 */
public class LocalSetTimePayload extends LocalCommandPayload {


    private String SysTime;

    /**
     * sysTime comes before EnvType; both are Strings, so swapping them still compiles.
     */
    public LocalSetTimePayload(String username, String appKey,String sysTime,String EnvType) {
        super(username, appKey,EnvType,LocalTxnType.SETTIME);
        this.SysTime=sysTime;
    }

    public String getSysTime() {
        return SysTime;
    }

    public void setSysTime(String sysTime) {
        SysTime = sysTime;
    }
}
