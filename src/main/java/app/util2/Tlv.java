package app.util2;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One BER-TLV: a tag of one byte (two when the low five bits of the first are all set), a length
 * (one byte below 0x80, else 0x81..0x84 followed by that many length bytes) and the value.
 */
public class Tlv {
    private final int tag;
    private final byte[] value;

    public Tlv(int tag, byte[] value) {
        this.tag = tag;
        this.value = value == null ? new byte[0] : value;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return Arrays.copyOf(value, value.length);
    }

    /** The encoded tag, length and value. */
    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(6 + value.length);
        if (tag > 0xFF) {
            buffer.put((byte) (tag >> 8));
        }
        buffer.put((byte) tag);
        int length = value.length;
        if (length < 0x80) {
            buffer.put((byte) length);
        } else {
            int lengthBytes = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            buffer.put((byte) (0x80 | lengthBytes));
            for (int i = lengthBytes - 1; i >= 0; i--) {
                buffer.put((byte) (length >> (8 * i)));
            }
        }
        buffer.put(value);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /** Parses the TLV at the start of the length bytes of data from offset. */
    public static Tlv parse(byte[] data, int offset, int length) {
        return readFrom(ByteBuffer.wrap(data, offset, length));
    }

    /** Reads one TLV from the buffer's position and moves the position past it. */
    static Tlv readFrom(ByteBuffer buffer) {
        int tag = buffer.get() & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            tag = (tag << 8) | (buffer.get() & 0xFF);
        }
        int length = buffer.get() & 0xFF;
        if (length == 0x80) {
            throw new IllegalArgumentException("Indefinite length not supported");
        } else if (length > 0x80) {
            int lengthBytes = length - 0x80;
            if (lengthBytes > 4) {
                throw new IllegalArgumentException("Unsupported length encoding");
            }
            length = 0;
            for (int i = 0; i < lengthBytes; i++) {
                length = (length << 8) | (buffer.get() & 0xFF);
            }
        }
        byte[] value = new byte[length];
        buffer.get(value);
        return new Tlv(tag, value);
    }
}
