package GalviLin;

/**
 * Creates objects of classes found by name.
 */
public class Instantiator {

	/**
	 * A new instance made with the class's public no-argument constructor.
	 */
	public static Object instantiate(Class type) throws Exception {
		return type.getConstructor().newInstance();
	}
}
