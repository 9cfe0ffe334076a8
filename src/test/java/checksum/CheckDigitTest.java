/*
 * Each of the three check-digit rules, used through its INSTANCE, accepts a known valid code and
 * refuses the same code with its last character changed; non-digits, empty input, an all-zero code
 * and a misplaced X are refused.
 */
package checksum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckDigitTest {

    @Test
    public void eachRuleAcceptsItsValidCodesOnly() {
        assertTrue(LuhnChecksum.INSTANCE.isValid("79927398713"));
        assertFalse(LuhnChecksum.INSTANCE.isValid("79927398710"));
        assertTrue(Mod10Weighted31.INSTANCE.isValid("4006381333931"));
        assertFalse(Mod10Weighted31.INSTANCE.isValid("4006381333932"));
        assertTrue(Mod11Checksum.INSTANCE.isValid("0306406152"));
        assertFalse(Mod11Checksum.INSTANCE.isValid("0306406153"));
    }

    @Test
    public void nonDigitsEmptyAndZeroSumAreInvalidAndXOnlyLastForMod11() {
        assertFalse(LuhnChecksum.INSTANCE.isValid("7992739871a"));
        assertFalse(Mod10Weighted31.INSTANCE.isValid(""));
        // Every digit zero makes a sum of zero, which is refused even though zero is a multiple of
        // ten.
        assertFalse(Mod10Weighted31.INSTANCE.isValid("0000"));
        // As the last character, X counts as 10 for the mod-11 rule.
        assertTrue(Mod11Checksum.INSTANCE.isValid("080442957X"));
        // X weighted 2 would give 22, a multiple of 11, were X read anywhere.
        assertFalse(Mod11Checksum.INSTANCE.isValid("00000000X2"));
    }
}
