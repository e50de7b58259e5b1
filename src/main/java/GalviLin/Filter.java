package GalviLin;

/**
 * A filter that values or requests pass through.
 */
interface Filter {
}
