/*
 * Body of the set time command: the user and the Date the terminal is to take.
 */
package com.obronex.OfflinePOSService;

import java.util.Date;

/**
 * Message of the set time command
 */
public class SetTimeRequest extends BasicRequest {
    private Date dateTime;

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }
}
