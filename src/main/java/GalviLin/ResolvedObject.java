package GalviLin;

/**
 * What a library lookup found under a name: an operation, formatter or other registered object.
 */
public class ResolvedObject {
}
