/*
 * Holds the fields of an AVC decoder configuration record (the avcC payload in MP4 files), parses
 * one from a ByteBuffer and writes it back. The ByteBuffer constructor and write() walk the same
 * layout. It has four single bytes, two bytes that each pack reserved bits with a small field, and
 * length-prefixed SPS and PPS NAL units. Profiles 100, 110, 122 and 144 add a chroma and bit depth
 * block with SPS extension units. computeSize() adds up the same parts so a caller can size the
 * buffer before write(), and reserved bits are kept as read so a parsed record is written back
 * unchanged.
 */
package media.avc;

import bitio.BitReader;
import bitio.BitWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import descriptors.BitStreamReader;
import descriptors.BitStreamWriter;

public class AvcDecoderConfigurationRecord {
    public int configurationVersion;
    public int avcProfileIndication;
    public int profileCompatibility;
    public int avcLevelIndication;
    /**
     * Size in bytes of the NAL unit length prefix, minus one, stored in two bits; for example, 3
     * means four-byte length prefixes.
     */
    public int lengthSizeMinusOne;
    /**
     * True for a new record. The parsing constructor clears it when fewer than four bytes remain
     * after the PPS list.
     */
    public boolean hasExts = true;
    public List<byte[]> spsList = new ArrayList<byte[]>();
    public List<byte[]> ppsList = new ArrayList<byte[]>();
    public int chromaFormat = 1;
    public int bitDepthLumaMinus8 = 0;
    public int bitDepthChromaMinus8 = 0;
    public List<byte[]> spsExtList = new ArrayList<byte[]>();
    
    /**
     * Reserved bits that share a byte with the field they are named after. The defaults are all
     * ones (0x3f is six 1 bits, 7 is three, 31 is five), and the parser overwrites them with the
     * bits it read.
     */
    public int lengthSizeMinusOnePaddingBits = 0x3f;
    public int numberOfSequenceParameterSetsPaddingBits = 7;
    public int chromaFormatPaddingBits = 0x3f;
    public int bitDepthLumaMinus8PaddingBits = 31;
    public int bitDepthChromaMinus8PaddingBits = 31;

    /**
     * Leaves the four header bytes and lengthSizeMinusOne at 0 and both NAL lists empty; callers
     * fill them in before write.
     */
    public AvcDecoderConfigurationRecord() {
    }
    
    public void write(ByteBuffer bb) {
        BitWriter.writeUnsignedByte(bb, configurationVersion);
        BitWriter.writeUnsignedByte(bb, avcProfileIndication);
        BitWriter.writeUnsignedByte(bb, profileCompatibility);
        BitWriter.writeUnsignedByte(bb, avcLevelIndication);

        // Each pair of writeBits calls fills exactly 8 bits, so the byte writes that follow stay
        // byte-aligned in the same buffer.
        BitStreamWriter bsw = new BitStreamWriter(bb);
        bsw.writeBits(lengthSizeMinusOnePaddingBits, 6);
        bsw.writeBits(lengthSizeMinusOne, 2);

        bsw.writeBits(numberOfSequenceParameterSetsPaddingBits, 3);
        // The SPS count has five bits, so it holds 0 to 31 entries; the PPS count below is a full
        // byte, 0 to 255.
        bsw.writeBits(spsList.size(), 5);

        for (byte[] sps : spsList) {
            // Each NAL unit is written as a 16-bit length followed by its bytes, so a unit must be
            // shorter than 65536 bytes.
            BitWriter.writeUnsignedShort(bb, sps.length);
            bb.put(sps);
        }

        BitWriter.writeUnsignedByte(bb, ppsList.size());
        for (byte[] pps : ppsList) {
            BitWriter.writeUnsignedShort(bb, pps.length);
            bb.put(pps);
        }

        // High profiles carry chroma format and bit depth extensions
        if (hasExts && (avcProfileIndication == 100 || avcProfileIndication == 110 || avcProfileIndication == 122 || avcProfileIndication == 144)) {

            bsw = new BitStreamWriter(bb);
            bsw.writeBits(chromaFormatPaddingBits, 6);
            bsw.writeBits(chromaFormat, 2);
            bsw.writeBits(bitDepthLumaMinus8PaddingBits, 5);
            bsw.writeBits(bitDepthLumaMinus8, 3);
            bsw.writeBits(bitDepthChromaMinus8PaddingBits, 5);
            bsw.writeBits(bitDepthChromaMinus8, 3);

            BitWriter.writeUnsignedByte(bb, spsExtList.size());
            for (byte[] spsExt : spsExtList) {
                BitWriter.writeUnsignedShort(bb, spsExt.length);
                bb.put(spsExt);
            }
        }
    }

    /**
     * Must take the same branches as write so the count matches the bytes written. The 6 covers
     * the four header bytes and the two packed bytes, 1 is the PPS count, and 4 is three packed
     * bytes plus the extension count. Example: one 20-byte SPS and one 4-byte PPS at profile 66
     * give 6 + 22 + 1 + 6 = 35; at profile 100 with an empty extension list the total is 39.
     */
    public long computeSize() {
        long size = 6;
        for (byte[] sps : spsList) {
            size += 2 + sps.length;
        }
        size += 1;
        for (byte[] pps : ppsList) {
            size += 2 + pps.length;
        }
        if (hasExts && (avcProfileIndication == 100 || avcProfileIndication == 110 || avcProfileIndication == 122 || avcProfileIndication == 144)) {
            size += 4;

            for (byte[] spsExt : spsExtList) {
                size += 2 + spsExt.length;
            }
        }

        return size;
    }

    @Override
    public String toString() {
        return "AvcDecoderConfigurationRecord{" +
                "configurationVersion=" + configurationVersion +
                ", avcProfileIndication=" + avcProfileIndication +
                ", profileCompatibility=" + profileCompatibility +
                ", avcLevelIndication=" + avcLevelIndication +
                ", lengthSizeMinusOne=" + lengthSizeMinusOne +
                ", hasExts=" + hasExts +
                ", chromaFormat=" + chromaFormat +
                ", bitDepthLumaMinus8=" + bitDepthLumaMinus8 +
                ", bitDepthChromaMinus8=" + bitDepthChromaMinus8 +

                ", lengthSizeMinusOnePaddingBits=" + lengthSizeMinusOnePaddingBits +
                ", numberOfSequenceParameterSetsPaddingBits=" + numberOfSequenceParameterSetsPaddingBits +
                ", chromaFormatPaddingBits=" + chromaFormatPaddingBits +
                ", bitDepthLumaMinus8PaddingBits=" + bitDepthLumaMinus8PaddingBits +
                ", bitDepthChromaMinus8PaddingBits=" + bitDepthChromaMinus8PaddingBits +
                '}';
    }

    /**
     * Reads in the same order as write, advancing the buffer's position, so the buffer must be
     * positioned at the record's first byte. data.get throws BufferUnderflowException when a NAL
     * unit runs past the end.
     */
    public AvcDecoderConfigurationRecord(ByteBuffer data) {
        configurationVersion = BitReader.readUnsignedByte(data); // 0
        avcProfileIndication = BitReader.readUnsignedByte(data); // 1
        profileCompatibility = BitReader.readUnsignedByte(data); // 2
        avcLevelIndication = BitReader.readUnsignedByte(data); // 3
        BitStreamReader bsr = new BitStreamReader(data);
        lengthSizeMinusOnePaddingBits = bsr.readBits(6);
        lengthSizeMinusOne = bsr.readBits(2); // 4
        numberOfSequenceParameterSetsPaddingBits = bsr.readBits(3);
        int numberOfSequenceParameterSets = bsr.readBits(5); // 5
        for (int i = 0; i < numberOfSequenceParameterSets; i++) {
            byte[] sequenceParameterSetNALUnit = new byte[BitReader.readUnsignedShort(data)]; // 6,7
            data.get(sequenceParameterSetNALUnit);
            spsList.add(sequenceParameterSetNALUnit);
        }


        long numOfPictureParameterSets = BitReader.readUnsignedByte(data);
        for (int i = 0; i < numOfPictureParameterSets; i++) {
            byte[] pictureParameterSetNALUnit = new byte[BitReader.readUnsignedShort(data)];
            data.get(pictureParameterSetNALUnit);
            ppsList.add(pictureParameterSetNALUnit);
        }

        // The extension block needs at least four bytes, so with fewer left it is skipped instead
        // of read past the end.
        if (data.remaining() < 4) {
            hasExts = false;
        }
        if (hasExts && (avcProfileIndication == 100 || avcProfileIndication == 110 ||
                avcProfileIndication == 122 || avcProfileIndication == 144)) {

            bsr = new BitStreamReader(data);
            chromaFormatPaddingBits = bsr.readBits(6);
            chromaFormat = bsr.readBits(2); // 0

            bitDepthLumaMinus8PaddingBits = bsr.readBits(5);
            bitDepthLumaMinus8 = bsr.readBits(3); // 1

            bitDepthChromaMinus8PaddingBits = bsr.readBits(5);
            bitDepthChromaMinus8 = bsr.readBits(3); // 2

            long numOfSequenceParameterSetExt = BitReader.readUnsignedByte(data); // 3
            for (int i = 0; i < numOfSequenceParameterSetExt; i++) { // 4
                byte[] sequenceParameterSetExtNALUnit = new byte[BitReader.readUnsignedShort(data)];
                data.get(sequenceParameterSetExtNALUnit);
                spsExtList.add(sequenceParameterSetExtNALUnit);
            }
        } else {
            // -1 marks that no extension values were read. write never emits them, because it uses
            // the same profile and hasExts test, as long as those fields are left unchanged.
            chromaFormat = -1;
            bitDepthLumaMinus8 = -1;
            bitDepthChromaMinus8 = -1;
        }
    }
}
