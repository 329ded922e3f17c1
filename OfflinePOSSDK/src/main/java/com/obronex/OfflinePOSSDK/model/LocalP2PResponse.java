package com.obronex.OfflinePOSSDK.model;

/**
 * Model class to hold one reply line from the POS on local operation mode
 */
public class LocalP2PResponse {
    /**
     * These fields are filled from each reply line and passed to the listener.
     */
    private int status;
    private String msg;
    /**
     * 0 marks the last reply of a command; any other value marks a progress reply.
     */
    private int finalMessage;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * A reply without finalMessage reads as 0 and so ends the command.
     */
    public int getFinalMessage() {
        return finalMessage;
    }

    public void setFinalMessage(int finalMessage) {
        this.finalMessage = finalMessage;
    }
}
