package GalviLin;

import java.util.Vector;

/**
 * The normalizations to apply to a query, by option name in any case: IfNull rewrites
 * IFNULL(a, b) and NullIf rewrites NULLIF(a, b) into CASE. Other names are ignored.
 */
public class NormalizationSettings {
	private final Vector<Rewriter> rewriters = new Vector<Rewriter>();

	/** The settings of the options; null when there are none. */
	public static NormalizationSettings parse(String[] options) {
		if (options == null || options.length == 0) {
			return null;
		}
		NormalizationSettings settings = new NormalizationSettings();
		for (int i = 0; i < options.length; i++) {
			if (RsbUtils.equalsIgnoreCaseNullSafe("IfNull", options[i])) {
				settings.rewriters.add(new IfNullRewriter());
			} else if (RsbUtils.equalsIgnoreCaseNullSafe("NullIf", options[i])) {
				settings.rewriters.add(new NullIfRewriter());
			}
		}
		return settings;
	}

	public Vector<Rewriter> getRewriters() {
		return rewriters;
	}
}
