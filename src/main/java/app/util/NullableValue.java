package app.util;

/**
 * A value that changed: the old (previous) value and the new (current) one, either of which may
 * be null.
 */
public class NullableValue<T> {
    private T oldValue;
    private T newValue;

    public NullableValue() {
    }

    public NullableValue(T oldValue, T newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public T getOldValue() {
        return oldValue;
    }

    public void setOldValue(T oldValue) {
        this.oldValue = oldValue;
    }

    public T getNewValue() {
        return newValue;
    }

    public void setNewValue(T newValue) {
        this.newValue = newValue;
    }

    /** The current value, the same as getNewValue(). */
    public T getValue() {
        return newValue;
    }

    /** The previous value, the same as getOldValue(). */
    public T getPrevious() {
        return oldValue;
    }
}
