package priority;

import ordering.Prioritized;

/**
 * Fixed priority returned by the factory.
 */

public final class DefaultPriority implements Prioritized {
  @Override
  public final int getPriority() {
    // Constant, so every instance reports the same priority of 100.
    return 100;
  }
}
