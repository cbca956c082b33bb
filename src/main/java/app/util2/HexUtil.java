/*
 * Formats bytes as lowercase two-digit hex, each followed by a space, from index first up to but
 * excluding last; -1 prints as "ff ".
 */
package app.util2;

public class HexUtil {
    public static String toHex(byte[] bytes) {
        return toHexRange(bytes, 0, bytes.length);
    }

    public static String toHexRange(byte[] bytes, int first, int last) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = first; i < last; i++) {
            stringBuilder.append(String.format("%02x ", bytes[i]));
        }
        return stringBuilder.toString();
    }
}
