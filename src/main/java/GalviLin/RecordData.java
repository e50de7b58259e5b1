package GalviLin;

import java.util.Vector;

/**
 * One row of a table: the value of each column, in the order of the table's columns.
 */
public class RecordData {
    final boolean modified;
    final ColumnMeta[] columns;
    final Vector values;
    final Object source;

    /**
     * The flag and the source are kept as the table gives them (false and null for a row it
     * builds itself).
     */
    public RecordData(boolean modified, ColumnMeta[] columns, Vector values, Object source) {
        this.modified = modified;
        this.columns = columns;
        this.values = values;
        this.source = source;
    }
}
