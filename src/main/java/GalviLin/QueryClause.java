package GalviLin;

/**
 * A clause of a parsed query (its select list, FROM, WHERE ...).
 */
public abstract class QueryClause {
}
