package GalviLin;

/**
 * A column that a table adds after its fixed columns.
 */
public class ColumnDef {
}
