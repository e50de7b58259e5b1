package GalviLin;

/**
 * A reference to a result of a query.
 */
public interface ResultRef {
}
