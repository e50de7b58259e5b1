package GalviLin;

/**
 * A parsed SQL expression that is a condition or a query part of its own.
 */
public abstract class Expression extends Type {
}
