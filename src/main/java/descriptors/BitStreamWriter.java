package descriptors;

import java.nio.ByteBuffer;

/**
 * Writes bit fields, most significant bit first, into a buffer starting at its current position.
 * After each write the buffer's position is moved past every byte touched so far.
 */
public class BitStreamWriter {

    private final ByteBuffer buffer;
    private final int initialPos;
    private int bitPosition;

    public BitStreamWriter(ByteBuffer buffer) {
        this.buffer = buffer;
        this.initialPos = buffer.position();
    }

    /** Writes the low {@code count} bits of {@code value}. */
    public void writeBits(int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            int index = initialPos + bitPosition / 8;
            int current = bitPosition % 8 == 0 ? 0 : buffer.get(index) & 0xFF;
            int bit = (value >> i) & 1;
            current |= bit << (7 - bitPosition % 8);
            buffer.put(index, (byte) current);
            bitPosition++;
        }
        buffer.position(initialPos + (bitPosition + 7) / 8);
    }
}
