package GalviLin;

/**
 * Receives the items that an operation emits while it runs.
 */
public interface RowSink {
	void addItem(RenderContext ctx, DataNode item) throws RenderException;
}
