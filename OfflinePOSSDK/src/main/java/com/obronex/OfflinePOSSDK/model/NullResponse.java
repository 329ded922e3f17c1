package com.obronex.OfflinePOSSDK.model;

/**
 * Model class to hold Response for commands that return no data
 */
public class NullResponse {
    /**
     * This is boxed, so an absent value stays null and not false.
     */
    private Boolean success;
    private String msg;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
