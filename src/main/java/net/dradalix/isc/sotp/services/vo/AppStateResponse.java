package net.dradalix.isc.sotp.services.vo;

/**
 * Reply to the mobile number update.
 */
public class AppStateResponse {
    /**
     * Gson fills fields by name, and a field missing from the reply stays null.
     */
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
