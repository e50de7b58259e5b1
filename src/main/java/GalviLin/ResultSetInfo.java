package GalviLin;

/**
 * A result set a procedure returns.
 */
public class ResultSetInfo {
}
