package aztec;

import java.util.Deque;
import java.util.LinkedList;

import com.google.zxing.common.BitArray;

/**
 * Immutable; every transition returns a new state whose token list extends the shared one.
 */
final class EncodingState {
  // The Mode in this state, 0 = UPPER .. 4 = PUNCT
  private final int mode;
  // The number of bits written so far
  private final int bitCount;
  // The number of bytes in the current binary shift, 0 when not in a binary shift
  private final int binaryShiftLength;
  // The last token of a token list that is shared between states
  private final Token token;

  // Create the one initial state
  static final EncodingState INITIAL = new EncodingState(Token.EMPTY, 0, 0, 0);

  private EncodingState(Token token, int mode, int binaryShiftLength, int bitCount) {
    this.token = token;
    this.mode = mode;
    this.binaryShiftLength = binaryShiftLength;
    this.bitCount = bitCount;
  }

  // Add a byte to the binary shift.
  EncodingState addBinaryByte(int index) {
    Token token = this.token;
    int mode = this.mode;
    int bitCount = this.bitCount;
    // LATCH_TABLE gives DIGIT to UPPER as 4 bits and PUNCT to UPPER as 5 bits.
    if (mode == 4 || mode == 2) {
      // PUNCT and DIGIT latch back to UPPER first
      int latch = HighLevelEncoder.LATCH_TABLE[mode][0];
      token = token.addSimpleToken(latch & 0xFFFF, latch >> 16);
      bitCount += latch >> 16;
      mode = 0;
    }

    int bitCost;
    // A byte costs 8 bits; at lengths 0 and 31 another 10 header bits are charged, at 62 one extra
    // bit.
    switch (this.binaryShiftLength) {
      case 0:
      case 31:
        bitCost = 18;
        break;
      case 62:
        bitCost = 9;
        break;
      default:
        bitCost = 8;
    }

    EncodingState result =
        new EncodingState(token, mode, binaryShiftLength + 1, bitCount + bitCost);

    // End the binary shift once it reaches 2078 bytes
    if (result.binaryShiftLength == 2078) {
      // The byte at index is included, so the shift ends at index + 1.
      return result.endBinaryShift(index + 1);
    }
    return result;
  }

  // We can compute the actual bit count against a test string at the very end, when we know
  // the total number of characters in binary shift
  EncodingState endBinaryShift(int index) {
    // Nothing to close when no binary shift is open.
    if (binaryShiftLength == 0) {
      return this;
    }
    // The shift covers the bytes just before index, e.g. index 10 with length 3 covers bytes 7 to
    // 9.
    Token token = this.token.addBinaryShift(index - binaryShiftLength, binaryShiftLength);
    return new EncodingState(token, mode, 0, bitCount);
  }

  int getBinaryShiftLength() {
    return binaryShiftLength;
  }

  int getBitCount() {
    return bitCount;
  }

  int getMode() {
    return mode;
  }

  // Do we have a better number of bits, in all situations, than "other"
  boolean isBetterThan(EncodingState other) {
    // This state wins only if it can latch to the other's mode and still use no more bits than the
    // other.
    int newModeBitCount = bitCount + (HighLevelEncoder.LATCH_TABLE[mode][other.mode] >> 16);
    if (other.binaryShiftLength > 0 && (
        binaryShiftLength == 0 || binaryShiftLength > other.binaryShiftLength)) {
      // 10 bits are charged when the other state is in a binary shift and this one is not, or has
      // a longer one.
      newModeBitCount += 10;
    }
    return newModeBitCount <= other.bitCount;
  }

  EncodingState latchTo(int mode, int value) {
    int bitCount = this.bitCount;
    Token token = this.token;
    int currentMode = this.mode;
    if (mode != currentMode) {
      int latch = HighLevelEncoder.LATCH_TABLE[currentMode][mode];
      token = token.addSimpleToken(latch & 0xFFFF, latch >> 16);
      bitCount += latch >> 16;
    }

    // Length of value: 4 bits in DIGIT, 5 bits otherwise
    int latchModeBitCount = mode == 2 ? 4 : 5;
    token = token.addSimpleToken(value, latchModeBitCount);
    return new EncodingState(token, mode, 0, bitCount + latchModeBitCount);
  }

  EncodingState shiftTo(int mode, int value) {
    Token token = this.token;
    int currentMode = this.mode;
    int shiftCode = HighLevelEncoder.SHIFT_TABLE[currentMode][mode];
    // The shift code width follows the current mode: 4 bits in DIGIT, 5 bits otherwise.
    int shiftModeBitCount = currentMode == 2 ? 4 : 5;
    token = token.addSimpleToken(shiftCode, shiftModeBitCount);
    // The shifted character is always 5 bits and the mode stays the same.
    token = token.addSimpleToken(value, 5);
    return new EncodingState(token, this.mode, 0, bitCount + shiftModeBitCount + 5);
  }

  // Return a bit array to represent the entire list of tokens
  BitArray toBitArray(byte[] text) {
    Deque<Token> tokens = new LinkedList<>();
    // End the final binary segment before collecting the tokens
    for (Token token = endBinaryShift(text.length).token; token != null; token = token.getPrevious()) {
      tokens.addFirst(token); // add to the beginning so that the tokens are in the right order
    }
    BitArray bitArray = new BitArray();
    for (Token token : tokens) {
      token.appendTo(bitArray, text);
    }
    return bitArray;
  }

  @Override
  public String toString() {
    return String.format("%s bits=%d bytes=%d", HighLevelEncoder.MODE_NAMES[mode], bitCount, binaryShiftLength);
  }

}
