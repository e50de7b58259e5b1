package GalviLin;

/**
 * A source of the rows of a query: a table or a nested query.
 */
public interface QuerySource {
}
