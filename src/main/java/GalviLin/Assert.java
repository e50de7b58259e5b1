package GalviLin;

/**
 * Checks of the engine's own invariants.
 */
public class Assert {
	/** Throws IllegalStateException with the message when the condition is false. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new IllegalStateException(message);
		}
	}
}
