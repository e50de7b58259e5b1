/*
 * Publishes the properties of a platform's connection as a 16-column virtual table named
 * sys_connection_props, filled with values from the connection info in the request context. The
 * constructor builds the column metadata and calls initialize() once the array is complete. query
 * reads the platform, IsSessionProperty and includeinvisible parameters and walks the platform's
 * property cursor. It then works in one of two modes: regular properties, with hidden ones dropped
 * and flagged ones masked, or session properties, which get fixed descriptor values. Each accepted
 * cursor row becomes one single-record page.
 */
package GalviLin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Column positions in the result are fixed by the constants below, and the column array is sized
 * from columnCount plus extraColumns.
 */
class ConnectionPropsTable
    extends TableBase
{
    /**
     * Indexes into both the columns array and each result record, so records built in query line
     * up with the metadata built in the constructor.
     */
    public static final int NAME_COLUMN = 0;
    public static final int SHORT_DESCRIPTION_COLUMN = 1;
    public static final int TYPE_COLUMN = 2;
    public static final int VALUES_COLUMN = 3;
    public static final int DEFAULT_COLUMN = 4;
    public static final int CATEGORY_COLUMN = 5;
    public static final int REQUIRED_COLUMN = 6;
    public static final int VALUE_COLUMN = 7;
    public static final int IS_SESSION_PROPERTY_COLUMN = 8;
    public static final int SENSITIVITY_COLUMN = 9;
    public static final int PROPERTY_NAME_COLUMN = 10;
    public static final int ORDINAL_COLUMN = 11;
    public static final int CAT_ORDINAL_COLUMN = 12;
    public static final int HIERARCHY_COLUMN = 13;
    public static final int VISIBLE_COLUMN = 14;
    public static final int ETC_COLUMN = 15;


    /**
     * Each createColumn call receives its own constant as the index, so columns[i] always
     * describes record position i; the numbers passed to createColumn are the column lengths.
     */
    public ConnectionPropsTable()
        throws Exception
    {
        super("sys_connection_props");


        // No extra columns are defined, so the metadata array holds exactly these 16 columns.
        columnCount = 16;
        extraColumns = new ColumnDef[0];

        
        columns = new ColumnMeta[columnCount + extraColumns.length];
        columns[NAME_COLUMN] = createColumn(NAME_COLUMN, "Name", 255);
        columns[SHORT_DESCRIPTION_COLUMN] = createColumn(SHORT_DESCRIPTION_COLUMN, "ShortDescription", 2000);
        columns[TYPE_COLUMN] = createColumn(TYPE_COLUMN, "Type", 255);
        columns[VALUES_COLUMN] = createColumn(VALUES_COLUMN, "Values", 2000);
        columns[DEFAULT_COLUMN] = createColumn(DEFAULT_COLUMN, "Default", 2000);
        columns[CATEGORY_COLUMN] = createColumn(CATEGORY_COLUMN, "Category", 255);
        columns[REQUIRED_COLUMN] = createBooleanColumn(REQUIRED_COLUMN, "Required");
        columns[VALUE_COLUMN] = createColumn(VALUE_COLUMN, "Value", 255);
        columns[IS_SESSION_PROPERTY_COLUMN] = createColumn(IS_SESSION_PROPERTY_COLUMN, "IsSessionProperty", 255);
        columns[SENSITIVITY_COLUMN] = createColumn(SENSITIVITY_COLUMN, "Sensitivity", 255);
        columns[PROPERTY_NAME_COLUMN] = createColumn(PROPERTY_NAME_COLUMN, "PropertyName", 255);
        columns[ORDINAL_COLUMN] = createIntColumn(ORDINAL_COLUMN, "Ordinal");
        columns[CAT_ORDINAL_COLUMN] = createIntColumn(CAT_ORDINAL_COLUMN, "CatOrdinal");
        columns[HIERARCHY_COLUMN] = createColumn(HIERARCHY_COLUMN, "Hierarchy", 255);
        columns[VISIBLE_COLUMN] = createBooleanColumn(VISIBLE_COLUMN, "Visible");
        columns[ETC_COLUMN] = createColumn(ETC_COLUMN, "ETC", 2000);

        // Called only after every slot of columns is filled, so it sees the complete column
        // layout.
        initialize();
    }


    /**
     * Returns one page per emitted property row; the platform, IsSessionProperty and
     * includeinvisible request parameters pick which rows appear.
     */
    @Override
    public List<ResultPage> query(RequestContext ctx, Request req, Params params)
        throws Exception
    {
        // The request context must also implement ConnectionInfoHolder, otherwise the cast throws
        // ClassCastException before any row is produced.
        ConnectionInfo conInfo = (ConnectionInfo)((ConnectionInfoHolder)ctx).getConnectionInfo();
        List pages = new ArrayList();
        Vector record = null;
        String propValue = null;

        // With no platform parameter the jdbc property set is loaded.
        String platformName = StringUtils.ifEmpty(getParameter(req, "platform", params), "jdbc");

        // A missing or unparsable IsSessionProperty value falls back to false, which selects
        // regular connection properties.
        boolean isSessionProperty = StringUtils.toBooleanOrDefault(getParameter(req, "IsSessionProperty", params), false);
        

        if (isSessionProperty == false) {
            boolean includeInvisible = StringUtils.toBooleanOrDefault(getParameter(req, "includeinvisible", params), false);

            // A null cursor for an unknown platform yields an empty result rather than an error.
            PropertyCursor connProps = PlatformProperties.loadConnectionProperties(platformName);

            if (connProps == null)
                return new ArrayList();

            while (connProps.next())
            {
                String name = connProps.getString(NAME_COLUMN);

                // Hidden properties are dropped before the visibility check, so includeinvisible
                // cannot bring them back.
                if (conInfo.isHidden(name))
                    continue;

                // properties flagged by the connection info are shown masked
                if (conInfo.isSensitive(name) || conInfo.isRestricted(name))
                    propValue = "*****";
                else
                    propValue = conInfo.getProperty(name);

                // Properties the cursor marks as not visible are returned only when
                // includeinvisible is true.
                if (includeInvisible || connProps.isVisible()) {
                    // setSize fills the vector with nulls so that set() can address any column
                    // index; an empty Vector would throw on set.
                    record = new Vector(columns.length);
                    record.setSize(columns.length);
                    
                    // Cursor positions are chosen per output column and differ from this table's
                    // constants in several places: for example, Name comes from cursor column 1
                    // while the lookup name above came from column 0.
                    record.set(NAME_COLUMN               , connProps.getString(1));              // Name
                    record.set(SHORT_DESCRIPTION_COLUMN  , connProps.getString(5));              // ShortDescription
                    record.set(TYPE_COLUMN               , connProps.getString(TYPE_COLUMN));             // Type
                    record.set(VALUES_COLUMN             , connProps.getString(DEFAULT_COLUMN));          // Values
                    record.set(DEFAULT_COLUMN            , connProps.getString(VALUES_COLUMN));           // Default
                    record.set(CATEGORY_COLUMN           , connProps.getString(7));              // Category
                    record.set(REQUIRED_COLUMN           , connProps.getString(REQUIRED_COLUMN));         // Required
                    record.set(VALUE_COLUMN              , propValue); // Value
                    record.set(IS_SESSION_PROPERTY_COLUMN, connProps.getString(HIERARCHY_COLUMN)); // IsSessionProperty
                    record.set(SENSITIVITY_COLUMN        , connProps.getString(SENSITIVITY_COLUMN));      // Sensitivity
                    record.set(PROPERTY_NAME_COLUMN      , name);

                    // A blank ordinal is stored as null, so the integer Ordinal and CatOrdinal
                    // columns never receive an empty string.
                    String ordinal = connProps.getString(10);
                    record.set(ORDINAL_COLUMN            , StringUtils.isBlank(ordinal) ? null : ordinal);

                    ordinal = connProps.getString(11);
                    record.set(CAT_ORDINAL_COLUMN        , StringUtils.isBlank(ordinal) ? null : ordinal);

                    record.set(HIERARCHY_COLUMN          , connProps.getString(12));             // Hierarchy
                    record.set(VISIBLE_COLUMN            , connProps.getString(8));              // Visible
                    record.set(ETC_COLUMN                , connProps.getString(14));             // ETC

                    // Each record gets its own page, so the page count equals the number of
                    // accepted properties.
                    pages.add(new DataWrapper(new DataNode("", new RecordData(false, tableInfo, record, null)), true));
                }
            }
        }
        else {
            // In session mode a single flag from the connection info decides whether every
            // returned value is shown or masked.
            boolean showValues = conInfo.showSessionValues();

            PropertyCursor connProps = PlatformProperties.loadConnectionProperties(platformName);

            if (connProps == null)
                return new ArrayList();

            while (connProps.next())
            {
                // Only cursor rows whose column 13 reads as true are session properties; a blank
                // or unparsable value counts as false and the row is skipped.
                if (!StringUtils.toBooleanOrDefault(connProps.getString(HIERARCHY_COLUMN), false))
                    continue;


                String name = connProps.getString(NAME_COLUMN);

                if (showValues)
                    propValue = conInfo.getProperty(name);
                else
                    propValue = "*****";                

                // Session rows do not use the cursor's descriptive columns; apart from name and
                // value, every field is a constant or null.
                record = new Vector(columns.length);
                record.setSize(columns.length);
                
                record.set(NAME_COLUMN               , name);
                record.set(SHORT_DESCRIPTION_COLUMN  , "This is a session property, used to save information about this connection.");    // shortdescription
                record.set(TYPE_COLUMN               , "String"); // type
                record.set(VALUES_COLUMN             , "");   // values
                record.set(DEFAULT_COLUMN            , "");    // defaults
                record.set(CATEGORY_COLUMN           , "");   // category string
                record.set(REQUIRED_COLUMN           , "false");     // required
                record.set(VALUE_COLUMN              , propValue);     // value
                record.set(IS_SESSION_PROPERTY_COLUMN, "true");     // IsSessionProperty
                record.set(SENSITIVITY_COLUMN        , null); // sensitivity
                record.set(PROPERTY_NAME_COLUMN      , name); // PropertyName
                record.set(ORDINAL_COLUMN            , null);       // ordinal
                record.set(CAT_ORDINAL_COLUMN        , null);   // cat ordinal
                record.set(HIERARCHY_COLUMN          , null);     // Hierarchy
                record.set(VISIBLE_COLUMN            , "false");       // Visible
                record.set(ETC_COLUMN                , null);        // etc

                pages.add(new DataWrapper(new DataNode("", new RecordData(false, tableInfo, record, null)), true));
            }
        }

        // Pages follow the cursor's row order; the list is empty when no row passes the filters.
        return pages;
    }
}
