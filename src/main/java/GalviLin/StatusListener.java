package GalviLin;

/**
 * Told of each change of a background run's state (RsbIterator's STATE_ values).
 */
public interface StatusListener {
	void stateChanged(int state);
}
