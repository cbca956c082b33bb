/*
 * Holds a fixed code and its bit width, both narrowed to shorts, and appends exactly that many low
 * bits when a token list is written; the input text is ignored.
 */
package aztec;

import com.google.zxing.common.BitArray;

/**
 * Token that writes a fixed value with a fixed number of bits
 */
final class SimpleToken extends Token {

  private final short value;
  private final short bitCount;

  SimpleToken(Token previous, int value, int bitCount) {
    super(previous);
    this.value = (short) value;
    this.bitCount = (short) bitCount;
  }

  @Override
  void appendTo(BitArray bitArray, byte[] text) {
    bitArray.appendBits(value, bitCount);
  }

  @Override
  public String toString() {
    // Masking and then setting bit bitCount keeps leading zeros: value 14 with width 5 gives
    // 101110, which prints as <01110>.
    int value = this.value & ((1 << bitCount) - 1);
    value |= 1 << bitCount;
    return '<' + Integer.toBinaryString(value | (1 << bitCount)).substring(1) + '>';
  }

}
