package GalviLin;

/**
 * Marks a node that knows the context it was made in.
 */
public interface Marker {
}
