/*
 * Wraps a string-to-string map that cannot be changed through this type, and delegates equality,
 * hash code and string form to the wrapped map. Instances come only from Builder.build(), which
 * wraps the builder's HashMap in an unmodifiable view and drops its own reference to it. EMPTY is
 * built this way when the class loads.
 */
package immutable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable string map.
 */

public final class ImmutableStringMap {

  private final Map<String,String> entries;

  private ImmutableStringMap(Map<String,String> entries) {
    this.entries = entries;
  }

  /**
   * Returns the unmodifiable view, so put or remove on it throws UnsupportedOperationException.
   */
  public Map<String,String> getEntries() {
    return entries;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ImmutableStringMap))
      return false;
    ImmutableStringMap other = (ImmutableStringMap) obj;
    return entries.equals(other.entries);
  }

  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  @Override
  public String toString() {
    return entries.toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private HashMap<String, String> entries = new HashMap<>();

    // A builder can be used only once; entries is cleared after build().
    public ImmutableStringMap build() {
      if (entries == null)
        throw new IllegalStateException(
          "cannot call build() twice");
      ImmutableStringMap map
        = new ImmutableStringMap(
          Collections.unmodifiableMap(entries));
      entries = null;
      return map;
    }
  }

  public static final ImmutableStringMap EMPTY
    = builder().build();
}
