/*
 * Fits a BigInteger's big-endian encoding into exactly the requested number of bytes: a shorter
 * encoding is left-padded with zeros, and a longer one throws unless it only carries one extra
 * leading zero byte.
 */
package app.util2;

import java.math.BigInteger;
import java.util.Arrays;

public final class BigIntegerUtil {
    public static byte[] toFixedLengthBytes(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        if (bytes.length == length) {
            return bytes;
        } else if (bytes.length < length) {
            byte[] newBytes = new byte[length];
            System.arraycopy(bytes, 0, newBytes, length - bytes.length, bytes.length);
            return newBytes;
        } else if (bytes.length == length + 1 && bytes[0] == 0) {
            // Drop the leading sign byte of a positive value
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        throw new IllegalArgumentException("value is too large to be represented in " + length + " bytes");
    }
}
