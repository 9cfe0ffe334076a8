/*
 * Luhn check with modulus 10: counting from the right, odd positions count as they are and even
 * positions are doubled.
 */
package checksum;

public final class LuhnChecksum extends CheckDigitAlgorithm {

    public static final CheckDigitValidator INSTANCE = new LuhnChecksum();

    private static final int[] WEIGHTS = new int[] { 2, 1 };

    public LuhnChecksum() {
        super(10);
    }

    @Override
    protected int weight(int value, int index, int weightPosition) {
        int weightedValue = value * WEIGHTS[weightPosition % 2];
        // A doubled 7 gives 14, counted as 5.
        return weightedValue > 9 ? weightedValue - 9 : weightedValue;
    }

}
