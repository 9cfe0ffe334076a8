/*
 * Modulus 11 check where each digit is multiplied by its position from the right, and only the
 * rightmost character may be 'X', worth 10.
 */
package checksum;

public final class Mod11Checksum extends CheckDigitAlgorithm {

    public static final CheckDigitValidator INSTANCE = new Mod11Checksum();
    
    public Mod11Checksum() {
        super(11);
    }
    
    @Override
    protected int digitValue(char c, int index, int weightPosition) throws ChecksumException {
        if (weightPosition == 1 && c == 'X') {
            return 10;
        }

        return super.digitValue(c, index, weightPosition);
    }

    @Override
    protected int weight(int value, int index, int weightPosition) {
        return value * weightPosition;
    }

}
