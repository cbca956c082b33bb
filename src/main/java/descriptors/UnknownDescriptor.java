package descriptors;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Keeps the payload of a descriptor whose tag has no dedicated class, as a view of the source
 * bytes sized by the instance length, so it can be shown or passed on without interpretation.
 */
public class UnknownDescriptor extends BaseDescriptor {
    private static Logger LOGGER = Logger.getLogger(UnknownDescriptor.class.getName());

    private ByteBuffer data;

    @Override
    public void parse(ByteBuffer bb) throws IOException {
        // slice starts at the current position and shares content with bb without advancing it.
        // The limit makes the view exactly getSizeOfInstance bytes, which must not exceed the
        // bytes remaining.
        data = (ByteBuffer) ((Buffer) bb.slice()).limit(getSizeOfInstance());
    }

    @Override
    public String toString() {
        return "UnknownDescriptor{" +
                "tag=" + tag +
                ", sizeOfInstance=" + sizeOfInstance +
                ", data=" + data +
                '}';
    }
}
