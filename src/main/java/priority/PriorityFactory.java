package priority;

import factory.FactoryContext;
import factory.ObjectFactory;

/**
 * Factory that creates the default priority.
 */

public final class PriorityFactory implements ObjectFactory {
  @Override
  public final Object create(FactoryContext context) {
    // Every call returns a new instance; the context is not read.
    return new DefaultPriority();
  }
}
