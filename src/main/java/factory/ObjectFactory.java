package factory;

/**
 * Creates an object, given the context it is created in.
 */
public interface ObjectFactory {
    Object create(FactoryContext context);
}
