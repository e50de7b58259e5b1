package GalviLin;

/**
 * A value of a column of a row.
 */
public interface ColumnValue {
}
