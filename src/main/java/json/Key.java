package json;

/**
 * The name of a field that a {@link ValueWriter} writes a value under.
 */
public final class Key {
  private final String name;

  public Key(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
