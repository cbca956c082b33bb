/*
 * Descriptor for tag 0x06 that carries a single unsigned byte, predefined. It can be parsed from a
 * payload or written back as a fixed three-byte encoding: tag, length 1, value. Equality and hash
 * code depend only on that byte.
 */
package descriptors;

import java.io.IOException;
import java.nio.ByteBuffer;

import bitio.BitReader;
import bitio.BitWriter;

@DescriptorTag(tags = 0x06)
public class SLConfigDescriptor extends BaseDescriptor {
    int predefined;

    public SLConfigDescriptor() {
    }

    @Override
    public void parse(ByteBuffer data) throws IOException {
        predefined = BitReader.readUInt8(data);

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SLConfigDescriptor that = (SLConfigDescriptor) o;

        if (predefined != that.predefined) return false;

        return true;
    }

    /**
     * Writes the tag byte, a length byte of 1 and the value, filling the three-byte buffer that
     * getSize reports. Changing the layout requires changing both methods together.
     */
    public ByteBuffer toBuffer() {
        ByteBuffer out = ByteBuffer.allocate(3);
    BitWriter.writeUInt8(out, 0x06);
        BitWriter.writeUInt8(out, 1);
        BitWriter.writeUInt8(out, predefined);
        return out;
    }

    public int getSize() {
        return 3;
    }


    public void setPredefined(int predefined) {
        this.predefined = predefined;
    }

    @Override
    public int hashCode() {
        return predefined;
    }

    @Override
    public String toString() {
        return "SLConfigDescriptor{" +
                "predefined=" + predefined +
                '}';
    }
}
