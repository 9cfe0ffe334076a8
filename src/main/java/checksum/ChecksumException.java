/*
 * Checked error for a code with a bad character or a zero sum.
 */
package checksum;

public class ChecksumException extends Exception {
    public ChecksumException(String error) {
        super(error);
    }
}
