package GalviLin;

/**
 * A request that an operation serves: the operation reads its parameters and emits rows to it.
 */
public interface Request extends RowVisitor {
}
