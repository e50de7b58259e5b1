package GalviLin;

/**
 * Told of a connection's events.
 */
public interface ConnectionListener {
}
