/*
 * Holds a Filter set through setFilter and a fixed list of protected parameter names; subclasses
 * supply the pattern.
 */
package GalviLin;

abstract class SecretParamFilter {
	
	public static final String[] PROTECTED_NAMES = {
		"password",
		
		"oauthverifier",
		
		"SecurityToken"
	};
	
	protected Filter filter;
	
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	public abstract String getPattern();
}
