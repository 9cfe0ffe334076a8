package net.dradalix.isc.sotp.manager;

import org.apache.commons.codec.binary.Base32;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An otpauth://totp URI as SeedGeneratorActivity builds it: label, Base32 secret, issuer,
 * algorithm, digits, period, cardLabel and otpShowLength. Values are taken as written, not
 * URL-decoded.
 */
public class OtpUri implements Serializable {

    /**
     * DOTALL lets the query span line breaks. The label is everything up to the first '?'.
     */
    private static final Pattern TOTP_URI = Pattern.compile("otpauth://totp/([^?]+)\\?(.*)", Pattern.DOTALL);
    private static final Base32 BASE32 = new Base32();

    private final String label;
    private final byte[] secret;
    private final String issuer;
    final String algorithm;
    final int digits;
    final int period;
    /**
     * Package-private so TokenStore can group cards by their label.
     */
    String cardLabel = "";
    private String showLength = "";

    public static class InvalidTokenUriException extends Exception {
        InvalidTokenUriException(String message) {
            super(message);
        }
    }

    public OtpUri(String uri) throws InvalidTokenUriException {
        // A null URI is reported as invalid rather than throwing NullPointerException.
        Matcher matcher = TOTP_URI.matcher(uri == null ? "" : uri);
        if (!matcher.matches())
            throw new InvalidTokenUriException("Not an otpauth://totp URI: " + uri);
        label = matcher.group(1);
        // Defaults apply when a parameter is absent: SHA1, 6 digits and 30 seconds.
        String secretText = "", issuerText = "", algorithmText = "SHA1", digitsText = "6", periodText = "30";
        // A '&' splits only before another "name=", so a card label may hold a lone '&'.
        for (String part : matcher.group(2).split("&(?=\\w+=)")) {
            int eq = part.indexOf('=');
            String value = eq < 0 ? "" : part.substring(eq + 1);
            // A part without '=' is taken whole as the name with an empty value. Unknown names are
            // ignored, and a repeated name keeps its last value.
            switch (eq < 0 ? part : part.substring(0, eq)) {
                // Uppercased before the alphabet check and decoding.
                case "secret": secretText = value.toUpperCase(Locale.ROOT); break;
                case "issuer": issuerText = value; break;
                case "algorithm": algorithmText = value.toUpperCase(Locale.ROOT); break;
                case "digits": digitsText = value; break;
                case "period": periodText = value; break;
                case "cardLabel": cardLabel = value; break;
                case "otpShowLength": showLength = value; break;
            }
        }
        if (secretText.isEmpty() || !BASE32.isInAlphabet(secretText))
            throw new InvalidTokenUriException("Missing or invalid Base32 secret");
        // A secret too short to fill one byte passes the alphabet check but decodes to no bytes,
        // which the next check rejects.
        secret = BASE32.decode(secretText);
        if (secret.length == 0)
            throw new InvalidTokenUriException("Empty secret");
        if (!algorithmText.matches("SHA(1|256|512)"))
            throw new InvalidTokenUriException("Unsupported algorithm: " + algorithmText);
        try {
            digits = Integer.parseInt(digitsText);
            period = Integer.parseInt(periodText);
        } catch (NumberFormatException e) {
            throw new InvalidTokenUriException("Invalid digits or period");
        }
        // Six to eight digits keeps 10^digits within int in OtpToken, and a positive period keeps
        // its division by periodMillis away from zero.
        if (digits < 6 || digits > 8 || period < 1)
            throw new InvalidTokenUriException("Digits must be 6 to 8 and period positive");
        issuer = issuerText;
        algorithm = algorithmText;
    }

    /**
     * The URI with the current card label; new OtpUri(toString()) gives the same token.
     */
    @Override
    public String toString() {
        // A secret the store could not decrypt is null; it is written empty and so rejected.
        String secretText = secret == null ? "" : BASE32.encodeAsString(secret).replace("=", "");
        // Padding is stripped, and the constructor reads the secret without it. Values go in
        // unescaped, just as they were read.
        return "otpauth://totp/" + label + "?secret=" + secretText + "&issuer=" + issuer
                + "&algorithm=" + algorithm + "&digits=" + digits + "&period=" + period
                + "&cardLabel=" + cardLabel + "&otpShowLength=" + showLength;
    }

    /**
     * The password type and card numbers, e.g. "رمز اول*123456***7890".
     */
    public String getLabel() {
        // The label is not URL-decoded.
        return label;
    }

    public String getShowLength() {
        return showLength;
    }

    /**
     * The store key: the label, so a new card label keeps the id.
     */
    public String getId() {
        // Two tokens with the same label are the same entry, and save keeps only the last.
        return label;
    }

    /**
     * Sets the card label.
     */
    public void setCardLabel(String cardLabel) {
        // This does not change getId, so saving again overwrites the same entry.
        this.cardLabel = cardLabel;
    }

    public byte[] getSecret() {
        return secret;
    }

    /**
     * The code of the current time window.
     */
    public OtpToken getToken() {
        // The token is tied to this moment's window, and its getCode returns null once that window
        // passes.
        return new OtpToken(this, System.currentTimeMillis());
    }
}
