package GalviLin;

/**
 * A String variable of generated code, passed among the arguments of a keyword call by its name.
 */
public class StringVariable {
	public String name;
}
