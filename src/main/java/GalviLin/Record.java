package GalviLin;

/**
 * The base of the engine's record types (declared here, so that extending it does not name
 * java.lang.Record).
 */
public class Record {
}
