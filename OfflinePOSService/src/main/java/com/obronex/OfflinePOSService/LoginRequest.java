package com.obronex.OfflinePOSService;

/**
 * Message of the login command
 */
public class LoginRequest extends BasicRequest {
}
