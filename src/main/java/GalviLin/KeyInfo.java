package GalviLin;

/**
 * A primary or foreign key of a table.
 */
public class KeyInfo {
}
