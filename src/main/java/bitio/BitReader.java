package bitio;

import java.nio.ByteBuffer;

/**
 * Reads big-endian unsigned values from a buffer's current position, advancing it.
 */
public final class BitReader {

    private BitReader() {
    }

    public static int readUInt8(ByteBuffer bb) {
        return bb.get() & 0xFF;
    }

    public static int readUnsignedByte(ByteBuffer bb) {
        return readUInt8(bb);
    }

    public static int readUInt16(ByteBuffer bb) {
        return (readUInt8(bb) << 8) | readUInt8(bb);
    }

    public static int readUnsignedShort(ByteBuffer bb) {
        return readUInt16(bb);
    }
}
