package GalviLin;

/**
 * Where a handler of a chain writes its result.
 */
public interface Output {
}
