/*
 * Gson fills these fields from the reply JSON, turning the versions array into Version objects; an
 * absent key leaves null.
 */
package net.dradalix.isc.sotp.services.vo;

import java.util.List;

/**
 * Reply to the version check.
 */
public class VersionResponse {
    private String result;
    private String message;
    private List<Version> versions;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public List<Version> getVersions() {
        return versions;
    }
}
