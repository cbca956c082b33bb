package bitio;

import java.nio.ByteBuffer;

/**
 * Writes big-endian unsigned values at a buffer's current position, advancing it. Only the low
 * 8 or 16 bits of the value are written.
 */
public final class BitWriter {

    private BitWriter() {
    }

    public static void writeUInt8(ByteBuffer bb, int value) {
        bb.put((byte) (value & 0xFF));
    }

    public static void writeUnsignedByte(ByteBuffer bb, int value) {
        writeUInt8(bb, value);
    }

    public static void writeUInt16(ByteBuffer bb, int value) {
        writeUInt8(bb, value >> 8);
        writeUInt8(bb, value);
    }

    public static void writeUnsignedShort(ByteBuffer bb, int value) {
        writeUInt16(bb, value);
    }
}
