/*
 * Generic callback that receives one value and returns nothing.
 */
package app.util2;

public interface ValueConsumer<T> {
    void invoke(T t);
}
