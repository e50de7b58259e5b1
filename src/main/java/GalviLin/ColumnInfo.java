package GalviLin;

/**
 * A column of a result: its name and type (from AttrInfo), and the date format and time zone
 * its date values are written with (null: the defaults).
 */
public class ColumnInfo extends AttrInfo {
	public String dateFormat;
	public String timeZone;
}
