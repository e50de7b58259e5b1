package GalviLin;

/**
 * Root of the parsed SQL expression nodes.
 */
public abstract class Type {
}
