/*
 * Plain serializable data object: each field has a getter and a setter, with no checks and no
 * copying.
 */
package net.dradalix.isc.sotp.manager;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable holder for one card's name, card label, issuer and a raw entries list.
 */
public class TokenRecord implements Serializable {
    private String name;
    private String cardLabel;
    private String issuer;
    private List entries;

    public String getName() {
        return name;
    }

    public String getCardLabel() {
        return cardLabel;
    }

    public String getIssuer() {
        return issuer;
    }

    /**
     * entries is a raw List, so it is returned as List<OtpUri> unchecked; an element of another
     * type fails only where it is used as an OtpUri.
     */
    public List<OtpUri> getEntries() {
        return entries;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCardLabel(String cardLabel) {
        this.cardLabel = cardLabel;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setEntries(List entries) {
        this.entries = entries;
    }
}
