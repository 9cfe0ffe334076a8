package net.dradalix.isc.sotp.manager;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RFC 6238 TOTP code of one time window, with the URI's algorithm, digits and period.
 */
public class OtpToken {

    /** fragment_otp's ProgressBar max: getRemaining counts in these units. */
    static final int PROGRESS_MAX = 60;

    /**
     * Computed once per window; a new OtpToken is needed for the next window.
     */
    private final String code;
    private final long periodMillis;
    private final long windowEnd;

    OtpToken(OtpUri uri, long nowMillis) {
        // Period 30 gives 30 000 ms.
        periodMillis = uri.period * 1000L;
        // For example, now 59 999 ms with period 30 gives counter 1 and a window end of 60 000 ms.
        long counter = nowMillis / periodMillis;
        windowEnd = (counter + 1) * periodMillis;
        try {
            String algorithm = "Hmac" + uri.algorithm;
            // OtpUri accepts only SHA1, SHA256 or SHA512, so the name is HmacSHA1, HmacSHA256 or
            // HmacSHA512.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(uri.getSecret(), algorithm));
            // The counter is hashed as 8 big-endian bytes, as ByteBuffer writes by default.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            // The low 4 bits give an offset of at most 15, so offset + 3 stays within even the
            // 20-byte SHA-1 hash.
            int offset = hash[hash.length - 1] & 0xf;
            // The top bit is masked off, so binary is a non-negative 31-bit number.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // digits is 6 to 8, so 10^digits fits an int. Locale.ROOT keeps ASCII digits under a
            // locale with its own digits, and %0Nd pads with zeros: 1234 with 6 digits is
            // "001234".
            code = String.format(Locale.ROOT, "%0" + uri.digits + "d", binary % (int) Math.pow(10, uri.digits));
        } catch (GeneralSecurityException e) {
            // The algorithm was validated when the URI was parsed, so this wraps only unexpected
            // provider failures.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The code, or null once its window has passed.
     */
    public String getCode() {
        return getCode(System.currentTimeMillis());
    }

    String getCode(long nowMillis) {
        // This is null from the end of the window, so callers know to create a new token.
        return nowMillis < windowEnd ? code : null;
    }

    /**
     * Time left in the window, from PROGRESS_MAX (window start) down to 0.
     */
    public int getRemaining() {
        return getRemaining(System.currentTimeMillis());
    }

    int getRemaining(long nowMillis) {
        // For example, window end 60 000 ms, now 45 000 ms and period 30 000 ms give 15 000 × 60 /
        // 30 000 = 30, half the bar.
        return (int) (Math.max(0, windowEnd - nowMillis) * PROGRESS_MAX / periodMillis);
    }
}
