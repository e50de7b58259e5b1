package GalviLin;

/**
 * Names shared by the OData writers: the EDM primitive type names and the names under which a
 * request carries its tenant. Below version 4.0 the writers use the qualified names ("Edm.X"),
 * from 4.0 on the unqualified type names that OData 4.0 allows for primitive types.
 */
public interface ODataConstants {
	String EDM_STRING = "Edm.String";
	String EDM_DATE_TIME = "Edm.DateTime";
	String EDM_INT32 = "Edm.Int32";
	String EDM_BOOLEAN = "Edm.Boolean";
	String EDM_DOUBLE = "Edm.Double";
	String EDM_DECIMAL = "Edm.Decimal";
	String EDM_BINARY = "Edm.Binary";
	String EDM_GUID = "Edm.Guid";

	String STRING_TYPE_NAME = "String";
	String DATE_TIME_OFFSET_TYPE_NAME = "DateTimeOffset";
	String DATE_TYPE_NAME = "Date";
	String INT32_TYPE_NAME = "Int32";
	String BOOLEAN_TYPE_NAME = "Boolean";
	String DOUBLE_TYPE_NAME = "Double";
	String DECIMAL_TYPE_NAME = "Decimal";
	String BINARY_TYPE_NAME = "Binary";
	String GUID_TYPE_NAME = "Guid";

	/**
	 * Query parameter naming the tenant.
	 */
	String TENANT_PARAMETER = "tenant";
	/**
	 * Request properties naming the tenant, tried in this order after the parameter.
	 */
	String TENANT_PROPERTY = "rsb:tenant";
	String TENANT_ID_PROPERTY = "tenantid";
	/**
	 * Parameter naming the application, given with an "@" in front.
	 */
	String APP_PARAMETER = "app";
}
