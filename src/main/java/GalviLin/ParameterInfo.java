package GalviLin;

/**
 * A parameter of an action as the OData metadata lists it; mode is "input" or "output".
 */
public class ParameterInfo {
	public String name;
	public String description;
	public String required;
	public String mode;
	public String defaultValue;
}
