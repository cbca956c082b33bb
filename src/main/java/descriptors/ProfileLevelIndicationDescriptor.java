/*
 * Descriptor for tag 0x14 that holds a single unsigned byte read from the payload as the profile
 * level indication index. Equality and hash code depend only on that index, and toString prints it
 * in hexadecimal.
 */
package descriptors;

import java.io.IOException;
import java.nio.ByteBuffer;

import bitio.BitReader;

@DescriptorTag(tags = 0x14)
public class ProfileLevelIndicationDescriptor extends BaseDescriptor {
    int profileLevelIndicationIndex;

    @Override
    public void parse(ByteBuffer data) throws IOException {
        // Reads exactly one byte and advances the buffer by one; any further payload bytes are
        // left unread.
        profileLevelIndicationIndex = BitReader.readUInt8(data);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfileLevelIndicationDescriptor that = (ProfileLevelIndicationDescriptor) o;

        if (profileLevelIndicationIndex != that.profileLevelIndicationIndex) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return profileLevelIndicationIndex;
    }

    @Override
    public String toString() {
        return "ProfileLevelIndicationDescriptor{" +
                "profileLevelIndicationIndex=" + Integer.toHexString(profileLevelIndicationIndex) +
                '}';
    }
}
