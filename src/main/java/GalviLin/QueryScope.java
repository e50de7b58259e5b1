package GalviLin;

/**
 * The scope a query runs in.
 */
public interface QueryScope {
}
