package net.dradalix.isc.sotp.manager;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable holder for one token's name, URI, issuer and a raw entries list.
 */
public class TokenRecord implements Serializable {
    private String name;
    private String uri;
    private String issuer;
    private List entries;

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getIssuer() {
        return issuer;
    }

    public List<OtpUri> getEntries() {
        return entries;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setEntries(List entries) {
        this.entries = entries;
    }
}
