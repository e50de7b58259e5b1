package GalviLin;

/**
 * A type system's handling of values: parse reads a text as a value of a java.sql.Types type,
 * convert turns a value into the form the type system holds it in.
 */
public interface TypeDriver {
	Object parse(String data, int type, int length) throws RenderException;

	Object convert(Object value) throws RenderException;
}
