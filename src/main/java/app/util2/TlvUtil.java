/*
 * Reads and writes byte sequences made of Tlv records placed back to back. parseAll and parseToMap
 * read records one after another until the input runs out, and the map is keyed by tag in
 * first-seen order. encodeAll and encodeMap write each record's bytes in iteration order.
 * expectTag parses a single record and throws BadResponseException when its tag differs from the
 * expected one.
 */
package app.util2;

import com.yubico.yubikit.core.application.BadResponseException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TlvUtil {
    public static List<Tlv> parseAll(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        List<Tlv> tlvs = new ArrayList<>();
        // Empty input returns an empty list, and the loop relies on Tlv.readFrom moving the buffer
        // past each record it reads.
        while (byteBuffer.hasRemaining()) {
            Tlv tlv = Tlv.readFrom(byteBuffer);
            tlvs.add(tlv);
        }
        return tlvs;
    }

    public static Map<Integer, byte[]> parseToMap(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        Map<Integer, byte[]> tlvs = new LinkedHashMap<>();
        while (byteBuffer.hasRemaining()) {
            Tlv tlv = Tlv.readFrom(byteBuffer);
            // A repeated tag overwrites the earlier value but keeps that tag's original position
            // in the LinkedHashMap.
            tlvs.put(tlv.getTag(), tlv.getValue());
        }
        return tlvs;
    }

    public static byte[] encodeAll(Iterable<? extends Tlv> tlvs) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (Tlv tlv : tlvs) {
            byte[] data = tlv.getBytes();
            baos.write(data, 0, data.length);
        }
        return baos.toByteArray();
    }

    public static byte[] encodeMap(Map<Integer, byte[]> tlvs) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> entry : tlvs.entrySet()) {
            Tlv tlv = new Tlv(entry.getKey(), entry.getValue());
            byte[] data = tlv.getBytes();
            baos.write(data, 0, data.length);
        }
        return baos.toByteArray();
    }

    public static byte[] expectTag(int expectedTag, byte[] data) throws BadResponseException {
        Tlv tlv = Tlv.parse(data, 0, data.length);
        if (tlv.getTag() != expectedTag) {
            throw new BadResponseException(
                    String.format("Expected tag: %02x, got %02x", expectedTag, tlv.getTag())
            );
        }
        return tlv.getValue();
    }
}
