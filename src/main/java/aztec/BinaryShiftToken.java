package aztec;

import com.google.zxing.common.BitArray;

/**
 * Token for a run of bytes written in binary shift: the B/S code, the run length, then each byte
 * as 8 bits. Runs of 32 to 62 bytes are written as two shifts (31 bytes and the rest), longer runs
 * as one shift with the long length form (5 zero bits, then the length minus 31 in 11 bits).
 */
final class BinaryShiftToken extends Token {

  private final int binaryShiftStart;
  private final int binaryShiftByteCount;

  BinaryShiftToken(Token previous, int binaryShiftStart, int binaryShiftByteCount) {
    super(previous);
    this.binaryShiftStart = binaryShiftStart;
    this.binaryShiftByteCount = binaryShiftByteCount;
  }

  @Override
  void appendTo(BitArray bitArray, byte[] text) {
    int bsbc = binaryShiftByteCount;
    for (int i = 0; i < bsbc; i++) {
      if (i == 0 || (i == 31 && bsbc <= 62)) {
        // B/S is code 31 in UPPER, LOWER and MIXED
        bitArray.appendBits(31, 5);
        if (bsbc > 62) {
          bitArray.appendBits(bsbc - 31, 16);
        } else if (i == 0) {
          bitArray.appendBits(Math.min(bsbc, 31), 5);
        } else {
          bitArray.appendBits(bsbc - 31, 5);
        }
      }
      bitArray.appendBits(text[binaryShiftStart + i], 8);
    }
  }

  @Override
  public String toString() {
    return "<" + binaryShiftStart + "::" + (binaryShiftStart + binaryShiftByteCount - 1) + '>';
  }

}
