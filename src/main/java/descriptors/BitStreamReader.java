package descriptors;

import java.nio.ByteBuffer;

/**
 * Reads bit fields, most significant bit first, from a buffer starting at its current position.
 * After each read the buffer's position is moved past every byte touched so far, so a partly read
 * byte counts as consumed.
 */
public class BitStreamReader {

    private final ByteBuffer buffer;
    private final int initialPos;
    private int bitPosition;

    public BitStreamReader(ByteBuffer buffer) {
        this.buffer = buffer;
        this.initialPos = buffer.position();
    }

    /** Reads {@code count} bits (at most 32) as an unsigned value. */
    public int readBits(int count) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            int b = buffer.get(initialPos + bitPosition / 8) & 0xFF;
            int bit = (b >> (7 - bitPosition % 8)) & 1;
            result = (result << 1) | bit;
            bitPosition++;
        }
        buffer.position(initialPos + (bitPosition + 7) / 8);
        return result;
    }
}
