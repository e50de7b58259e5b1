/*
 * Turns text column data into typed values through two drivers obtained from the connection;
 * create builds and initialises a converter for one column.
 */
package GalviLin;

import java.sql.Types;

class TypedValueConverter extends ValueConverterBase {

    public static TypedValueConverter create(DbConnection connection, ColumnMeta columnMeta)
            throws RenderException {

        TypeDriver vdriver = ValueConverterBase.getVirtualDriver(connection);
        TypeDriver driver = ValueConverterBase.getDriver(connection);

        TypedValueConverter converter = new TypedValueConverter();
        converter.init(columnMeta, vdriver, driver);
        return converter;
    }

    @Override
    public Object convertValue(String data, int type, int byteLength) throws RenderException {
        Object obj = null;
        if (type == Types.VARCHAR) {
            // For VARCHAR the column's own type decides the conversion.
            int subType = column.getSubType();
            // Binary and VARCHAR subtypes keep the string unchanged; any other subtype is parsed
            // by sourceDriver and then converted by targetDriver.
            if (subType == Types.BINARY || subType == Types.VARBINARY) {
                obj = data;
            } else if (subType == Types.VARCHAR) {
                obj = data;
            } else {
                Object vobj = sourceDriver.parse(data, subType, byteLength);
                obj = targetDriver.convert(vobj);
            }
        } else {
            // Non-VARCHAR data is parsed with the requested type and is never passed to
            // targetDriver.
            obj = sourceDriver.parse(data, type, byteLength);
        }
        return obj;

    }
}
