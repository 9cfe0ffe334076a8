package net.dradalix.isc.sotp.services.vo;

/**
 * One app version the server lists, with its status (SUPPORTED or DEPRECATED).
 */
public class Version {
    /**
     * Gson fills fields by name, and a field missing stays null.
     */
    private String versionName;
    private String status;

    public String getVersionName() {
        return versionName;
    }

    public String getStatus() {
        return status;
    }
}
