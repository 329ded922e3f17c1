/*
 * Holds the reply to a device diagnostic request: a message and code, a success flag, app,
 * firmware and serial details, the network name, signal and battery readings, and connection
 * state. Every field is set and read through plain accessors with no checks, and two extra getters
 * return fixed scale limits for the readings.
 */
package com.obronex.OfflinePOSSDK.model;

/**
 * Model class to hold Response for Diagnostic Information command
 */
public class DiagInfoResponse {
    private String msg;
    private String msgCode;

    private String DeviceAppInfo;
    private String DeviceFirmwareInfo;
    private String DeviceSerialNo;
    private String Network;
    /**
     * Neither reading is range-checked; getMaxSignalStrength and getMaxBatteryLevel supply the
     * fixed scales to compare them against.
     */
    private int SignalStrength;
    private int BatteryLevel;
    /**
     * These are boxed Booleans, so they stay null until set, and unboxing an unset one into a
     * boolean throws NullPointerException.
     */
    private Boolean success;
    private Boolean ConnectionState;


    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public String getDeviceAppInfo() {
        return DeviceAppInfo;
    }

    public void setDeviceAppInfo(String deviceAppInfo) {
        DeviceAppInfo = deviceAppInfo;
    }

    public String getDeviceFirmwareInfo() {
        return DeviceFirmwareInfo;
    }

    public void setDeviceFirmwareInfo(String deviceFirmwareInfo) {
        DeviceFirmwareInfo = deviceFirmwareInfo;
    }

    public String getDeviceSerialNo() {
        return DeviceSerialNo;
    }

    public void setDeviceSerialNo(String deviceSerialNo) {
        DeviceSerialNo = deviceSerialNo;
    }

    public String getNetwork() {
        return Network;
    }

    public void setNetwork(String network) {
        Network = network;
    }

    public int getSignalStrength() {
        return SignalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        SignalStrength = signalStrength;
    }

    public int getBatteryLevel() {
        return BatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        BatteryLevel = batteryLevel;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Boolean getConnectionState() {
        return ConnectionState;
    }

    public void setConnectionState(Boolean connectionState) {
        ConnectionState = connectionState;
    }




    /**
     * A constant, not taken from any response; a battery reading of 3 shown against it is 3/7,
     * about 43 percent.
     */
    public int getMaxBatteryLevel() {
        return 7;
    }

    /**
     * Also a constant; a signal reading of 4 against it is 4/5, or 80 percent.
     */
    public int getMaxSignalStrength() {
        return 5;
    }
}
