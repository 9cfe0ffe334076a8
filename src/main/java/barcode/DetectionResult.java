/*
 * Holds, in final fields, the bit matrix that was scanned (possibly a rotated clone) and the list
 * of eight-point candidate arrays found in it.
 */
package barcode;

import java.util.List;

import com.google.zxing.common.BitMatrix;

public final class DetectionResult {

    private final BitMatrix bits;
    private final List points;

    public DetectionResult(BitMatrix bits, List points) {
        this.bits = bits;
        this.points = points;
    }

    public BitMatrix getBits() {
        return bits;
    }

    public List getPoints() {
        return points;
    }

}
