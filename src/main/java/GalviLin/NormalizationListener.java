package GalviLin;

/**
 * Told of each rewrite that normalizing a query makes.
 */
public interface NormalizationListener {
	void rewritten(Type before, Type after);
}
