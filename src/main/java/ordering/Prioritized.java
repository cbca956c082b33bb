package ordering;

/**
 * Something ordered by priority; a higher value comes first.
 */
public interface Prioritized {
    int getPriority();
}
