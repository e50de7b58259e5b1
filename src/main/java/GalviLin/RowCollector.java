package GalviLin;

/**
 * Receives the rows of a request instead of a renderer (see FormatDispatcher).
 */
public interface RowCollector {
  void add(DataWrapper row) throws OperationException;
}
