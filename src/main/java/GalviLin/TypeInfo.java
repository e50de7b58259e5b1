package GalviLin;

/**
 * The type of an expression's value: java.sql.Types code, size, precision and scale.
 */
public class TypeInfo {
	public int code;
	public int size;
	public int precision;
	public int scale;

	public TypeInfo(int code, int size, int precision, int scale) {
		this.code = code;
		this.size = size;
		this.precision = precision;
		this.scale = scale;
	}
}
