/*
 * Finds candidate barcode regions in a binarized image by locating a start guard pattern and a
 * stop guard pattern, each a row of alternating black and white bars whose widths match a fixed
 * ratio. detect takes the image's black matrix and hands it to findCandidates, which calls
 * findRowPoints over and over. findRowPoints calls scanCorners once per pattern, and scanCorners
 * uses findGuardPattern to match single rows, scored by patternMatchVariance. Each candidate is an
 * eight-point array. If the first pass finds nothing, a rotated clone is scanned once more, and
 * the result carries the matrix the points belong to.
 */
package barcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public abstract class BarcodeDetector {

    /**
     * scanCorners returns top-left, top-right, bottom-left and bottom-right, so the start
     * pattern's outer left edge lands in points 0 and 1 and its inner edge in points 4 and 5.
     */
    private static final int[] LEFT_INDEXES = { 0, 4, 1, 5 };
    /**
     * The stop pattern's outer right edge lands in points 2 (top) and 3 (bottom) and its inner
     * edge in points 6 and 7, so points 0 to 3 frame the whole symbol.
     */
    private static final int[] RIGHT_INDEXES = { 6, 2, 7, 3 };

    /**
     * Relative bar widths, beginning with black; the module totals are 17 for the start pattern
     * and 18 for the stop pattern.
     */
    private static final int[] START_PATTERN = { 8, 1, 1, 1, 1, 1, 1, 3 };
    private static final int[] STOP_PATTERN = { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

    /**
     * @param res result points
     * @param selectors indexes in {@code res} where the matches are placed
     */
    private static void placePoints(ResultPoint[] res, ResultPoint[] matches, int[] selectors) {
        // matches and selectors have the same length, four here, and a null match leaves its slot
        // null.
        for (int i = 0; i < selectors.length; i++) {
            res[selectors[i]] = matches[i];
        }
    }

    public static DetectionResult detect(BinaryBitmap image, Map hints, boolean isInverted) throws NotFoundException {
        BitMatrix matrix = image.getBlackMatrix();

        // isInverted is passed as the continue-after-match flag, so when it is false only the
        // first candidate is kept.
        List possibleCorners = findCandidates(isInverted, matrix);

        if (possibleCorners.isEmpty()) { // nothing found: retry on a modified copy of the matrix
            matrix = matrix.clone();
            matrix.rotate180();

            possibleCorners = findCandidates(isInverted, matrix);
        }

        // After the retry the points refer to the rotated clone, so callers must read them against
        // getBits rather than the original image.
        return new DetectionResult(matrix, possibleCorners);
    }


    /**
     * i and j hold the row and column where the next findRowPoints search starts; match records
     * whether the previous search produced a candidate.
     */
    private static List findCandidates(boolean continueAfterMatch, BitMatrix b) {
        List res = new ArrayList<>();

        int i = 0;
        int j = 0;
        int match = 0;

        while (i < b.getHeight()) {
            ResultPoint[] candidate = findRowPoints(b, i, j);

            // A candidate counts if either the start pattern's top-left corner or the stop
            // pattern's bottom-right corner was found.
            if (candidate[0] != null || candidate[3] != null) {
                res.add(candidate);

                match = 1;

                if (!continueAfterMatch) {
                    break;
                }

                // continue the search from the end of the last match
                if (candidate[2] != null) {
                    // Point 2 is the stop pattern's top-right corner; without a stop pattern,
                    // point 4, the start pattern's top-right corner, is used instead.
                    j = (int) candidate[2].getX();
                    i = (int) candidate[2].getY();
                } else {
                    j = (int) candidate[4].getX();
                    i = (int) candidate[4].getY();
                }
            } else if (match != 0) {
                // Restart from the first column, below the lowest match found so far
                match = 0;
                j = 0;
                for (Iterator iterator = res.iterator(); iterator.hasNext();) {
                    ResultPoint[] tmp = (ResultPoint[]) iterator.next();

                    if (tmp[1] != null) {
                        i = (int) Math.max(i, tmp[1].getY());
                    }

                    if (tmp[3] != null) {
                        i = Math.max(i, (int) tmp[3].getY());
                    }
                }

                // Skips 5 rows past the lowest bottom corner: bottoms at y 120 and 124 make the
                // next search begin at row 129.
                i += 5;
            } else {
                // No match in this row: stop searching
                break;
            }
        }

        return res;
    }

    /**
     * The stop pattern is searched from the start pattern's top-right point, so it must lie to the
     * right of the start pattern, at or below its top row.
     */
    private static ResultPoint[] findRowPoints(BitMatrix b, int row, int startColumn) {
        int columns = b.getWidth();
        int rows = b.getHeight();

        int[] start = START_PATTERN;
        int[] stop = STOP_PATTERN;

        ResultPoint[] points = new ResultPoint[8];

        placePoints(points, scanCorners(b, rows, columns, row, startColumn, start), LEFT_INDEXES);

        if (points[4] != null) {
            startColumn = (int) points[4].getX();
            row = (int) points[4].getY();
        }

        placePoints(points, scanCorners(b, rows, columns, row, startColumn, stop), RIGHT_INDEXES);

        return points;
    }

    /**
     * Gives the left and right x at the pattern's top row and at its last matched row, or four
     * nulls. The same counts array is reused by every findGuardPattern call.
     */
    private static ResultPoint[] scanCorners(BitMatrix b, int rows, int columns, int row, int startColumn, int[] pattern) {
        ResultPoint[] res = new ResultPoint[4];
        int[] result;

        int[] match = new int[pattern.length];

        int i;
        int loops = 0;

        boolean found = false;

        // Search downwards, 5 rows at a time, for a row containing the pattern
        while (row < rows) {
            result = findGuardPattern(b, startColumn, row, columns, false, pattern, match);
            if (result != null) {
                loops = row;

                // Move up while the rows above still contain the pattern
                while (loops > 0) {
                    loops--;
                    int[] tmp = findGuardPattern(b, startColumn, loops, columns, false, pattern, match);
                    if (tmp != null) {
                        result = tmp;
                    } else {
                        // loops ends on the topmost row that still matches, and result holds that
                        // row's ends.
                        loops++;
                        break;
                    }
                }

                res[0] = new ResultPoint(result[0], loops);
                res[1] = new ResultPoint(result[1], loops);

                row = loops;
                found = true;
                break;
            }
            row += 5;
        }

        i = loops + 1;
        if (found) {
            int j = 0;
            int[] tmp2 = new int[] {(int) res[0].getX(), (int) res[1].getX()};

            // Follow the pattern downwards, tolerating up to 25 rows without a match
            for (loops = i; loops < rows; loops++) {
                int[] tmp = findGuardPattern(b, tmp2[0], loops, columns, false, pattern, match);

                // A row is accepted only if both ends moved fewer than 5 columns from the last
                // accepted row, and each search starts at the last accepted left edge.
                if (tmp != null && Math.abs(tmp2[0] - tmp[0]) < 5 && Math.abs(tmp2[1] - tmp[1]) < 5) {
                    tmp2 = tmp;
                    j = 0;
                } else {
                    // j is checked before it increments, so the loop stops on the 27th miss in a
                    // row.
                    if (j > 25) {
                        break;
                    }

                    j++;
                }

            }

            // Steps back to the last accepted row: a match at row 100, misses on rows 101 to 126
            // (j = 26), then a break at 127 gives 127 - 27 = 100. Reaching the last row gives the
            // same result.
            loops -= j + 1;

            res[2] = new ResultPoint(tmp2[0], loops);
            res[3] = new ResultPoint(tmp2[1], loops);
        }

        // The pattern must span at least 10 rows from top to last match; when nothing was found,
        // loops is 0 and row is at least rows, so this also clears the result.
        if (loops - row < 10) {
            for (i = 0; i < 4; i++) {
                res[i] = null;
            }
        }

        return res;
    }

    /**
     * Returns the pattern's first column and the column where the following run begins (or the
     * last column at the row's end), or null if the row has no match.
     */
    private static int[] findGuardPattern(BitMatrix b, int col, int row, int columns, boolean inverted, int[] pattern, int[] counts) {
        Arrays.fill(counts, 0, counts.length, 0);

        int patternStart = col;
        int pixelCount = 0;

        // Backs up over at most 3 black pixels, so a pattern whose edge lies just left of col is
        // not cut.
        while (b.get(patternStart, row) && patternStart > 0 && pixelCount++ < 3) {
            patternStart--;
        }

        int counterPosition = 0;
        int patternLength = pattern.length;

        for (int x = patternStart; x < columns; x++) {
            boolean bw = b.get(x, row);
            // inverted flips at every colour change, so the current counter always counts the
            // current run's colour, starting with black while inverted is false.
            if (bw ^ inverted) {
                counts[counterPosition]++;
            } else {
                if (counterPosition == patternLength - 1) {
                    if (patternMatchVariance(counts, pattern, 0.8F) < 0.42F) {
                        return new int[] {patternStart, x};
                    }

                    // When the window does not match, it slides by one black-and-white pair, and
                    // shifting by two keeps the first counter on black.
                    patternStart += counts[0] + counts[1];
                    System.arraycopy(counts, 2, counts, 0, patternLength - 2);
                    counts[patternLength - 2] = 0;
                    counts[patternLength - 1] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }

                // The pixel at x opens the next run.
                counts[counterPosition] = 1;
                inverted = !inverted;
            }
        }

        // A pattern that reaches the row's end is tested once more after the loop.
        if (counterPosition == patternLength - 1 && patternMatchVariance(counts, pattern, 0.8F) < 0.42F) {
            return new int[] {patternStart, columns - 1};
        }

        return null;
    }

    /**
     * Scales pattern to the observed width and returns the summed error per pixel. Any bar past
     * the limit, or fewer pixels than modules, gives infinity. Example: start counts
     * 17,2,2,2,2,2,2,5 total 34, unit width 2.0 and limit 1.6; errors 1 + 1 give 2/34 ≈ 0.059,
     * under the 0.42 callers require.
     */
    private static float patternMatchVariance(int[] counters, int[] pattern, float maxIndividualVariance) {
        int numCounters = counters.length;
        int total = 0;
        int patternLength = 0;

        for (int i = 0; i < numCounters; i++) {
            total += counters[i];
            patternLength += pattern[i];
        }

        if (total < patternLength) {
            return Float.POSITIVE_INFINITY;
        }

        float unitBarWidth = (float) total / patternLength;
        maxIndividualVariance *= unitBarWidth;

        float totalVariance = 0.0F;

        for (int x = 0; x < numCounters; x++) {
            int counter = counters[x];
            float scaledPattern = pattern[x] * unitBarWidth;
            float variance = counter > scaledPattern ? counter - scaledPattern : scaledPattern - counter;

            if (variance > maxIndividualVariance) {
                return Float.POSITIVE_INFINITY;
            }

            totalVariance += variance;
        }

        return totalVariance / total;
    }

}
