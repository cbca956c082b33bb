/*
 * Immutable generic pair of two public values, either of which may be null.
 */
package app.util2;

public class Pair2<A, B> {
    public final A first;
    public final B second;

    public Pair2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
