package GalviLin;

import java.util.ArrayList;

/**
 * The arguments of a function call, in order; an entry may be null (a CASE without operand).
 */
public class ExpressionList<T> extends ArrayList<T> {
}
