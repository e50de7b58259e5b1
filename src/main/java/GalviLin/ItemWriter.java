package GalviLin;

/**
 * Receives the items a script pushes.
 */
public interface ItemWriter {
  void writeItem(RenderContext context, DataSet item) throws OperationException;
}
