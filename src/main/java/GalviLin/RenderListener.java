package GalviLin;

/**
 * Writes the items of a request in one output format (see FormatDispatcher).
 */
public interface RenderListener {
  void begin(RenderContext context) throws OperationException;

  void writeItem(RenderContext context, DataSet item) throws OperationException;

  void writeError(RenderContext context, OperationException error) throws OperationException;

  void end(RenderContext context) throws OperationException;
}
