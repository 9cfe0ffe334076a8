/*
 * Gson fills these fields by name from the activation reply's JSON, and each getter returns null
 * when its key was absent.
 */
package net.dradalix.isc.sotp.services.vo;

/**
 * Reply to the activation (key exchange) request.
 */
public class ActivateResponse {
    private String status;
    private String message;
    private String serverKey;
    private String seed;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getServerKey() {
        return serverKey;
    }

    public String getSeed() {
        return seed;
    }
}
