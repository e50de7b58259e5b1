package GalviLin;

/**
 * An index of a table.
 */
public class IndexInfo {
}
