package barcode;

import java.util.List;

import y0.b_2;

/**
 * Pairs the matrix that was searched with the list of 8-point arrays found in it.
 */
public final class DetectionResult {

    private final b_2 bits;
    private final List points;

    public DetectionResult(b_2 bits, List points) {
        this.bits = bits;
        this.points = points;
    }

    public b_2 getBits() {
        return bits;
    }

    public List getPoints() {
        return points;
    }

}
