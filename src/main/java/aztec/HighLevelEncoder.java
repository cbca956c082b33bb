package aztec;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import com.google.zxing.common.BitArray;

/**
 * This produces nearly optimal encodings of text into the first-level of
 * encoding used by Aztec code.
 *
 * It uses a dynamic algorithm.  For each prefix of the string, it determines
 * a set of encodings that could lead to this prefix.  We repeatedly add a
 * character and generate a new set of optimal encodings until we have read
 * through the entire input.
 */
public final class HighLevelEncoder {

  /**
   * Order matches the mode numbers used everywhere: 0 UPPER, 1 LOWER, 2 DIGIT, 3 MIXED, 4 PUNCT.
   */
  static final String[] MODE_NAMES = {"UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT"};

  // The Latch Table shows, for each pair of Modes, the optimal method for
  // getting from one mode to another.  In the worst possible case, this can
  // be up to 14 bits.  In the best possible case, we are already there!
  // The high half-word of each entry gives the number of bits.
  // The low half-word of each entry are the actual bits necessary to change
  static final int[][] LATCH_TABLE = {
      {
          0,
          (5 << 16) + 28,     // UPPER -> LOWER
          (5 << 16) + 30,     // UPPER -> DIGIT
          (5 << 16) + 29,     // UPPER -> MIXED
          (10 << 16) + (29 << 5) + 30, // UPPER -> MIXED -> PUNCT
      },
      {
          (9 << 16) + (30 << 4) + 14, // LOWER -> DIGIT -> UPPER
          0,
          (5 << 16) + 30,     // LOWER -> DIGIT
          (5 << 16) + 29,     // LOWER -> MIXED
          (10 << 16) + (29 << 5) + 30, // LOWER -> MIXED -> PUNCT
      },
      {
          (4 << 16) + 14, // DIGIT -> UPPER
          (9 << 16) + (14 << 5) + 28, // DIGIT -> UPPER -> LOWER
          0,
          (9 << 16) + (14 << 5) + 29, // DIGIT -> UPPER -> MIXED
          (14 << 16) + (14 << 10) + (29 << 5) + 30, // DIGIT -> UPPER -> MIXED -> PUNCT
      },
      {
          (5 << 16) + 29, // MIXED -> UPPER
          (5 << 16) + 28, // MIXED -> LOWER
          (10 << 16) + (29 << 5) + 30, // MIXED -> UPPER -> DIGIT
          0,
          (5 << 16) + 30, // MIXED -> PUNCT
      },
      {
          (5 << 16) + 31, // PUNCT -> UPPER
          (10 << 16) + (31 << 5) + 28, // PUNCT -> UPPER -> LOWER
          (10 << 16) + (31 << 5) + 30, // PUNCT -> UPPER -> DIGIT
          (10 << 16) + (31 << 5) + 29, // PUNCT -> UPPER -> MIXED
          0,
      },
  };

  /**
   * Per mode, the code of each byte value 0..255 in that mode; 0 means the byte cannot be written
   * in that mode.
   */
  private static final int[][] CHAR_MAP;
  static final int[][] SHIFT_TABLE;

  static {
    // LATCH_TABLE.length
    CHAR_MAP = new int[5][256];
    //UPPER
    CHAR_MAP[0]['\u0020'] = 1;
    // Space is 1, so 'A' is 2 and 'Z' is 27.
    for (int c = 'A'; c <= 'Z'; c++) {
      CHAR_MAP[0][c] = c - 'A' + 2;
    }

    //LOWER
    CHAR_MAP[1]['\u0020'] = 1;
    for (int c = 'a'; c <= 'z'; c++) {
      CHAR_MAP[1][c] = c - 'a' + 2;
    }

    //DIGIT
    CHAR_MAP[2]['\u0020'] = 1;
    // '0' is 2 and '9' is 11; ',' and '.' follow as 12 and 13.
    for (int c = '0'; c <= '9'; c++) {
      CHAR_MAP[2][c] = c - '0' + 2;
    }

    CHAR_MAP[2][','] = 12;
    CHAR_MAP[2]['.'] = 13;

    //MIXED: each character maps to its position in this table
    int[] mixedTable = {
        0, ' ',
        1, 2, 3, 4, 5, 6, 7,
        8, 9, 10, 11, 12, 13,
        27, 28, 29, 30, 31,
        '@', '\\', '^', '_', '`', '|', '~',
        127
    };
    // The index is the code, e.g. '@' sits at index 20 and 127 at index 27.
    for (int i = 0; i < mixedTable.length; i++) {
      CHAR_MAP[3][mixedTable[i]] = i;
    }

    //PUNCT: each character maps to its position in this table, zero entries are skipped
    int[] punctTable = {
        0, '\r', 0, 0, 0, 0, '!', '\'', '#', '$', '%', '&', '\'', '(',
        ')', '*', '+', ',', '-', '.',
        '/', ':', ';', '<', '=',
        '>', '?', '[', ']', '{',
        '}',
    };
    // Skipping zeros keeps byte 0 unmapped and leaves codes 2 to 5 to the two-character pairs
    // handled in encode().
    for (int i = 0; i < punctTable.length; i++) {
      if (punctTable[i] > 0) {
        CHAR_MAP[4][punctTable[i]] = i;
      }
    }

    // Every entry starts at -1, so only the pairs set below allow a shift.
    SHIFT_TABLE = new int[6][6]; // mode shift codes, per table
    for (int[] table : SHIFT_TABLE) {
      Arrays.fill(table, -1);
    }

    // -1 means that there is no shift between the two modes
    SHIFT_TABLE[0][4] = 0; // UPPER -> PUNCT

    SHIFT_TABLE[1][4] = 0; // LOWER -> PUNCT
    // 28 is written in LOWER's 5-bit field.
    SHIFT_TABLE[1][0] = 28; // LOWER -> UPPER

    SHIFT_TABLE[3][4] = 0; // MIXED -> PUNCT

    SHIFT_TABLE[2][4] = 0; // DIGIT -> PUNCT
    // 15 is written in DIGIT's 4-bit field.
    SHIFT_TABLE[2][0] = 15; // DIGIT -> UPPER
  }

  private final byte[] input;

  public HighLevelEncoder(byte[] input) {
    this.input = input;
  }

  /**
   * @return the encoded bits for the input
   */
  public BitArray encode() {
    // Start from one state in UPPER with zero bits; empty input returns this state, which writes
    // no bits.
    Collection<EncodingState> states = Collections.singletonList(EncodingState.INITIAL);
    for (int index = 0; index < input.length; index++) {
      int pairCode;
      // 0 past the end never matches, so a pair is only taken when both characters exist.
      int nextChar = index + 1 < input.length ? input[index + 1] : 0;
      switch (input[index]) {
        case '\r':
          // Pair codes 2 to 5 are the PUNCT codes for CR LF, ". ", ", " and ": ".
          pairCode = nextChar == '\n' ? 2 : 0;
          break;
        case '.':
          pairCode = nextChar == ' ' ? 3 : 0;
          break;
        case ',':
          pairCode = nextChar == ' ' ? 4 : 0;
          break;
        case ':':
          pairCode = nextChar == ' ' ? 5 : 0;
          break;
        default:
          pairCode = 0;
      }
      if (pairCode > 0) {
        // We have one of the four special PUNCT pairs.  Treat them specially.
        states = updateStateForPair(states, index, pairCode);
        // The second character of the pair is already encoded, so skip it.
        index++;
      } else {
        // Otherwise, just do a vanilla encoding
        states = updateStateForChar(states, index);
      }
    }
    // The final state with the fewest bits wins.
    return Collections.min(states, new Comparator<EncodingState>() {
      @Override
      public int compare(EncodingState a, EncodingState b) {
        return a.getBitCount() - b.getBitCount();
      }
    }).toBitArray(input);
  }

  // We add a new character onto every state in the "states" input collection.
  // For each possible value of toMode, we go through the character map to see if
  // we can transform ch into it.  If we can, then either we can add this
  // character to our current binary segment, or we have to latch to a MODE.
  // In addition, we try having a non-latched character shift to toMode.
  private void addCharTransitions(EncodingState state, int index, Collection<EncodingState> output) {
    // Mask the signed byte to 0..255; bytes from 0x80 up would otherwise be negative indexes into
    // CHAR_MAP.
    char ch = (char) (input[index] & 0xFF);
    int charMode = CHAR_MAP[state.getMode()][ch];
    boolean inCurrentMode = charMode > 0;
    EncodingState binaryState = null;
    for (int toMode = 0; toMode <= 4; toMode++) {
      int cmode = CHAR_MAP[toMode][ch];
      if (cmode > 0) {
        // Close any open binary shift once, and only when some mode can write the character.
        if (binaryState == null) binaryState = state.endBinaryShift(index);
        // latch when the character is not in the current mode, or stay in the current mode,
        // or latch to DIGIT (2)
        if (!inCurrentMode || toMode == state.getMode() || toMode == 2) {
          // DIGIT codes are 4 bits, so a latch there is kept even when the character fits the
          // current mode.
          output.add(binaryState.latchTo(toMode, cmode));
        }
        // A shift is tried only when the character is not in the current mode and SHIFT_TABLE
        // allows it; the state keeps its mode.
        if (!inCurrentMode && SHIFT_TABLE[state.getMode()][toMode] >= 0) {
          output.add(binaryState.shiftTo(toMode, cmode));
        }
      }
    }

    // if we are in binary, or it's our only current encoding choice, then it's necessary to add
    // to binary in two cases:
    // a) if we are in binary mode already, we must continuing adding to it, since any other move
    //   would be one too many latches (we count characters, not bits)
    // b) if it is the only option to add the character to the current mode, we must do it.
    // All other cases would be dominated by either latching or shifting
    if (state.getBinaryShiftLength() > 0 || CHAR_MAP[state.getMode()][ch] == 0) {
      // Uses the original state, so an open binary shift is extended rather than closed.
      output.add(state.addBinaryByte(index));
    }
  }


  /**
   * Adds every way to write the pair at index and index + 1 from one state.
   */
  private static void addBinaryShiftTransitions(
      EncodingState state, int index, int pairCode, Collection<EncodingState> output) {
    EncodingState binaryState = state.endBinaryShift(index);

    // The pair has a single code in PUNCT (4): latch or shift to it.
    output.add(binaryState.latchTo(4, pairCode));
    // PUNCT has no shift to itself, so only the latch applies there.
    if (state.getMode() != 4) {
      output.add(binaryState.shiftTo(4, pairCode));
    }

    // ". " and ", " can also be written in DIGIT (2) mode as the punctuation followed by a space
    if (pairCode == 3 || pairCode == 4) {
      // 16 - pairCode gives 13 for ". " and 12 for ", ", their DIGIT codes, followed by space as
      // 1.
      output.add(binaryState
          .latchTo(2, 16 - pairCode)
          .latchTo(2, 1));
    }
    // Or to continue adding to binary mode
    if (state.getBinaryShiftLength() > 0) {
      // Both bytes of the pair go into the binary shift.
      output.add(state.addBinaryByte(index).addBinaryByte(index + 1));
    }
  }

  private Collection<EncodingState> updateStateForChar(Iterable<EncodingState> states, int index) {
    Collection<EncodingState> stateOutput = new LinkedList<>();
    for (EncodingState state : states) {
      addCharTransitions(state, index, stateOutput);
    }
    return pruneStates(stateOutput);
  }

  private static Collection<EncodingState> updateStateForPair(
      Iterable<EncodingState> states, int index, int pairCode) {
    Collection<EncodingState> stateOutput = new LinkedList<>();
    for (EncodingState state : states) {
      addBinaryShiftTransitions(state, index, pairCode, stateOutput);
    }
    return pruneStates(stateOutput);
  }

  // We remove all states that are dominated by another state
  private static Collection<EncodingState> pruneStates(Iterable<EncodingState> states) {
    Collection<EncodingState> output = new LinkedList<>();
    for (EncodingState newState : states) {
      boolean add = true;
      Iterator<EncodingState> iterator = output.iterator();
      while (iterator.hasNext()) {
        EncodingState existingState = iterator.next();
        // A new state is dropped when a kept state is at least as good, so ties keep the earlier
        // state.
        if (existingState.isBetterThan(newState)) {
          add = false;
          break;
        }
        // Kept states that the new state beats are removed while scanning.
        if (newState.isBetterThan(existingState)) {
          iterator.remove();
        }
      }
      if (add) {
        output.add(newState);
      }
    }
    return output;
  }
}
