package checksum;

public final class Mod10Weighted31 extends CheckDigitAlgorithm {

    public static final CheckDigitValidator INSTANCE = new Mod10Weighted31();
    
    private static final int[] WEIGHTS = new int[] { 3, 1 };
    
    public Mod10Weighted31() {
        // Sum is reduced modulo 10, so a valid code has a weighted sum ending in 0.
        super(10);
    }
    
    @Override
    protected int weight(int value, int index, int weightPosition) {
        // weightPosition counts from the right starting at 1, so the rightmost digit gets weight 1
        // and the next gets 3.
        return value * WEIGHTS[weightPosition % 2];
    }
    
}
