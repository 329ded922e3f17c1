package com.obronex.OfflinePOSService;

/**
 * Message of a command that names only the user
 */
public class BasicRequest {
    /**
     * Filled by Gson from the JSON field username, and null when that field is absent.
     */
    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
