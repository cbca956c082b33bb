package aztec;

import com.google.zxing.common.BitArray;

/**
 * One element of an immutable token list that links back to its previous token.
 */
abstract class Token {

  /**
   * Null only for EMPTY, which ends every walk back through the list.
   */
  private final Token prev;

  // An empty token that starts every token list.
  static final Token EMPTY = new SimpleToken(null, 0, 0);

  Token(Token prev) {
    this.prev = prev;
  }

  /**
   * Returns a new token and leaves this one unchanged, so states that share a prefix are not
   * affected.
   */
  final Token addSimpleToken(int value, int bitCount) {
    return new SimpleToken(this, value, bitCount);
  }

  final Token addBinaryShift(int start, int byteCount) {
    return new BinaryShiftToken(this, start, byteCount);
  }

  abstract void appendTo(BitArray bitArray, byte[] text);

  final Token getPrevious() {
    return prev;
  }

}
