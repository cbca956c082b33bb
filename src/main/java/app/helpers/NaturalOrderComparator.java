/*
 * Orders strings so that embedded numbers compare by numeric value. Both strings are cut into
 * alternating runs of ASCII digits and non-digits. Pairs of digit runs are compared by length,
 * then digit by digit. Any other pair of runs goes to a delegate comparator, which is
 * String.compareTo by default.
 */
package app.helpers;

import java.util.Comparator;

public class NaturalOrderComparator implements Comparator<String> {
    private Comparator delegate;

    public NaturalOrderComparator(Comparator<String> delegate) {
        this.delegate = new DefaultComparator();
        this.delegate = delegate;
    }

    public NaturalOrderComparator() {
        this.delegate = new DefaultComparator();
    }

    /**
     * Returns the longest run starting at i whose characters are all digits or all non-digits,
     * matching the first character; i must be below length.
     */
    private String readChunk(String s, int length, int i) {
        final StringBuilder result = new StringBuilder();
        final char c0 = s.charAt(i);
        result.append(c0);

        final boolean isDigit = isDigit(c0);
        int j = i + 1;
        while (j < length) {
            final char c = s.charAt(j);
            if (isDigit(c) != isDigit) {
                break;
            }
            result.append(c);
            j++;
        }

        return result.toString();
    }

    private boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    @Override
    public int compare(String s1, String s2) {
        int length1 = s1.length();
        int length2 = s2.length();
        int i1 = 0;
        int i2 = 0;

        int result = 0;
        while (i1 < length1 && i2 < length2) {
            final String chunk1 = readChunk(s1, length1, i1);
            i1 += chunk1.length();

            final String chunk2 = readChunk(s2, length2, i2);
            i2 += chunk2.length();

            final boolean isDigit1 = isDigit(chunk1.charAt(0));
            final boolean isDigit2 = isDigit(chunk2.charAt(0));
            if (isDigit1 && isDigit2) {
                // A longer digit run is larger, so "file2" sorts before "file10". Leading zeros
                // count, so "007" is greater than "7".
                result = chunk1.length() - chunk2.length();
                if (result == 0) {
                    for (int n = 0, k = chunk1.length(); n < k; n++) {
                        result = chunk1.charAt(n) - chunk2.charAt(n);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                // A digit run paired with a non-digit run also goes to the delegate.
                result = delegate.compare(chunk1, chunk2);
            }

            if (result != 0) {
                return result;
            }
        }

        // Reached when every compared pair was equal and one string ran out, so the shorter string
        // comes first: "a1" sorts before "a1b".
        return length1 - length2;
    }

    public static class DefaultComparator implements Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            return s1.compareTo(s2);
        }
    }
}
