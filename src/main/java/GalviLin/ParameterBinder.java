/*
 * Declares binding calls, added to what BinderBase declares, that put string values into
 * parameters. Most take an int position, some add a SQL type code, a scale, a name or raw bytes,
 * bindInput and bindJson take the position as a string, and bindToken takes none.
 */
package GalviLin;

public interface ParameterBinder
extends BinderBase
{
	public abstract void bindString(int pos, String value);

	public abstract void bindNamed(String name, int pos, String value);

	public abstract void bindValue(int parameterNum, String val);
	public abstract void bindText(int pos, String text);

	public abstract void bindTyped(int parameterPosition, String value, int sqlType, String sqlScale);

	public abstract void bindNumeric(int pos, String strValue, int sqlType, String scale);

	public abstract void bindBit(int pos, String value, String bit);
	
	public abstract void bindGenerated(int pos, String value, int sqlType, String connId, boolean[] autoGen);

	public abstract void bindKeyValue(int pos, String newKeyValue);
	public abstract void bindKeyName(int pos, String newKeyName);

	public abstract void bindBinary(int pos, String value, int sqlType, String paramType, String paramName, byte[] data);

	public abstract void bindInput(String inValue, String paramPos, String sqlType);

	public abstract void bindJson(String json, String paramPos, String sqlType, String scale, String colName);

	/**
	 * The only call with no parameter position; it carries an access token with its key,
	 * encryption type, timeout and timestamp.
	 */
	public abstract void bindToken(String accessToken, String key, String encryptType, int timeout, String timestamp);

}
