package GalviLin;

/**
 * The base of the functions a query can call.
 */
public class BaseFunction {
}
