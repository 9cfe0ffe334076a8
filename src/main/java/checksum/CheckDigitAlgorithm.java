/*
 * Checks a code by summing weighted digit values and requiring the sum to be divisible by the
 * modulus; subclasses define the weight and may map characters differently. Each character gets
 * its 1-based index from the left and its position counted from the right, and any
 * ChecksumException makes isValid return false.
 */
package checksum;

import java.io.Serializable;

public abstract class CheckDigitAlgorithm implements CheckDigitValidator, Serializable {

    private final int modulus;

    public CheckDigitAlgorithm(int modulus) {
        this.modulus = modulus;
    }

    @Override
    public boolean isValid(String code) {
        if (code == null || code.length() == 0) {
            return false;
        }
        try {
            return computeSum(code, true) == 0;
        } catch (ChecksumException e) {
            return false;
        }

    }
    
    protected int computeSum(String code, boolean includesCheckDigit) throws ChecksumException {
        int sum = 0;
        
        // Without the check digit, positions shift by one, so "123" gets positions 4, 3, 2.
        int actualLength = code.length() + (includesCheckDigit ? 0 : 1);
        
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            int value = digitValue(c, i + 1, actualLength - i);
            sum += weight(value, i + 1, actualLength - i);
        }
        
        // An all-zero code is rejected instead of counting as valid.
        if (sum == 0) {
            throw new ChecksumException("Invalid code, sum is zero");
        }
        return sum % modulus;
    }

    protected int digitValue(char c, int index, int weightPosition) throws ChecksumException {
        if (!Character.isDigit(c)) {
            throw new ChecksumException("Invalid Character[" + index + "] = '" + c + "'");

        }
        return Character.getNumericValue(c);
    }
    
    protected abstract int weight(int value, int index, int weightPosition);

}
