package GalviLin;

/**
 * A component of the engine whose class name can be reported.
 */
public interface RsbComponent {
}
