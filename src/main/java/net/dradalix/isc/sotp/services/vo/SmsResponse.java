/*
 * Gson fills this holder from the SMS request reply; expiryTime and registerCode stay Strings as
 * received, and a missing key leaves its getter returning null.
 */
package net.dradalix.isc.sotp.services.vo;

/**
 * Reply to the SMS request.
 */
public class SmsResponse {
    private String status;
    private String message;
    private String expiryTime;
    private String registerCode;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getExpiryTime() {
        return expiryTime;
    }

    public String getRegisterCode() {
        return registerCode;
    }
}
