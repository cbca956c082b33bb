package descriptors;

import java.io.IOException;
import java.nio.ByteBuffer;

import bitio.BitReader;

/**
 * A descriptor: a tag byte, the body size in the expandable form (7 bits a byte, the top bit set
 * while more bytes follow), then a body of that size that the subclass parses.
 */
public abstract class BaseDescriptor {
    int tag;
    int sizeOfInstance;

    /** Reads the size that follows the tag, then lets the subclass parse the body. */
    public final void parse(int tag, ByteBuffer bb) throws IOException {
        this.tag = tag;
        int b = BitReader.readUInt8(bb);
        sizeOfInstance = b & 0x7f;
        while ((b & 0x80) != 0) {
            b = BitReader.readUInt8(bb);
            sizeOfInstance = (sizeOfInstance << 7) | (b & 0x7f);
        }
        ByteBuffer body = bb.slice();
        body.limit(sizeOfInstance);
        parse(body);
        bb.position(bb.position() + sizeOfInstance);
    }

    public abstract void parse(ByteBuffer bb) throws IOException;

    public int getSizeOfInstance() {
        return sizeOfInstance;
    }
}
