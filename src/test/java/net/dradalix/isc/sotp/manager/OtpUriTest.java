/*
 * Unit tests of OtpUri parsing and rewriting otpauth TOTP URIs, and of OtpToken's codes and their
 * time window. uri() builds the text each test feeds in, so its rest argument starts with "&"
 * whenever it is not empty.
 */
package net.dradalix.isc.sotp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class OtpUriTest {

    // Base32 of the RFC 6238 seeds "1234567890" repeated to 20 (SHA1) and 32 (SHA256) bytes.
    static final String SEED20 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    static final String SEED32 = SEED20 + "GEZDGNBVGY3TQOJQGEZA";

    static OtpUri uri(String label, String secret, String rest) throws OtpUri.InvalidTokenUriException {
        return new OtpUri("otpauth://totp/" + label + "?secret=" + secret + rest);
    }

    @Test
    public void parsesSeedGeneratorUriAndRoundTripsWithNewCardLabel() throws Exception {
        // The label keeps its spaces and asterisks exactly as given, and otpShowLength is read
        // back as text.
        OtpUri uri = uri("رمز دوم*123456***7890", SEED20,
                "&issuer=ISC&algorithm=SHA256&digits=7&period=60&cardLabel=my card&otpShowLength=7");
        assertEquals("رمز دوم*123456***7890", uri.getLabel());
        assertEquals("7", uri.getShowLength());
        String id = uri.getId();

        // The new card label contains "&", so toString must encode it for the copy to parse back
        // the same label; the id must also survive the round trip.
        uri.setCardLabel("salary & rent");
        OtpUri copy = new OtpUri(uri.toString());
        assertEquals(uri.toString(), copy.toString());
        assertEquals("salary & rent", copy.cardLabel);
        assertEquals(id, copy.getId());
        assertEquals(7, copy.digits);
        assertEquals(60, copy.period);
        // Without otpShowLength, the show length is an empty string.
        assertEquals("", uri("x", SEED20, "").getShowLength());
    }

    @Test
    public void rejectsUrisItCannotRead() {
        // Rejected in turn: null, an hotp type, an empty label, no secret, a secret with a
        // character outside the Base32 alphabet, the MD5 algorithm, 10 digits and a zero period.
        String[] bad = {null, "otpauth://hotp/x?secret=" + SEED20, "otpauth://totp/?secret=" + SEED20,
                "otpauth://totp/x?issuer=ISC", "otpauth://totp/x?secret=GE1D", "otpauth://totp/x?secret=GEZD&algorithm=MD5",
                "otpauth://totp/x?secret=GEZD&digits=10", "otpauth://totp/x?secret=GEZD&period=0"};
        for (String text : bad) {
            try {
                new OtpUri(text);
                // fail throws AssertionError, which the catch below does not take, so an accepted
                // URI fails the test.
                fail("accepted " + text);
            } catch (OtpUri.InvalidTokenUriException expected) {
                // rejected
            }
        }
    }

    @Test
    public void codesMatchRfc6238Vectors() throws Exception {
        // Times are in milliseconds: 59000 is 59 s, which lies in window 1 of the default 30 s
        // period.
        assertEquals("94287082", new OtpToken(uri("x", SEED20, "&digits=8"), 59000L).getCode(59000L));
        assertEquals("68084774", new OtpToken(uri("x", SEED32, "&algorithm=SHA256&digits=8"),
                1111111109000L).getCode(1111111109000L));
    }

    @Test
    public void codeEndsWithItsWindowAndRemainingCountsDown() throws Exception {
        OtpToken token = new OtpToken(uri("x", SEED20, "&period=60"), 75000L);
        // With a 60 s period, a token made at 75 s belongs to the 60 to 120 s window. Its
        // six-digit code is still given at 119.999 s, it is null from 120 s, and 45 s remain at 75
        // s.
        assertEquals(6, token.getCode(119999L).length());
        assertNull(token.getCode(120000L));
        assertEquals(45, token.getRemaining(75000L));
    }
}
