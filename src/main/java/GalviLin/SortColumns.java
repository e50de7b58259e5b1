package GalviLin;

import java.util.ArrayList;

/**
 * The expressions rows are sorted by, the first one first.
 */
public class SortColumns extends ArrayList<Type> {
}
