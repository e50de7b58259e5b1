package GalviLin;

/**
 * The named parameters of a query, matched ignoring case.
 */
public class Params extends DataSet {
}
