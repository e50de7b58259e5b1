package GalviLin;

/**
 * A connection as the source of the rows that expressions are evaluated over.
 */
public interface RowSource {
}
