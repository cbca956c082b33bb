package factory;

/**
 * The context an {@link ObjectFactory} creates its object in.
 */
public interface FactoryContext {
}
