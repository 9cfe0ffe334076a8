package checksum;

/**
 * A check-digit rule: tells whether a code, check digit included, is valid.
 */
public interface CheckDigitValidator {
    /**
     * The code includes its check digit, so the whole code is passed.
     */
    boolean isValid(String code);
}
