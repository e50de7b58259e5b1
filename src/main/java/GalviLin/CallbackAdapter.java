package GalviLin;

/**
 * Hands each item an operation emits to a ValueLoader, as a result page.
 */
public class CallbackAdapter implements RowSink {
	private ValueLoader loader;

	public CallbackAdapter(ValueLoader loader) {
		this.loader = loader;
	}

	@Override
	public void addItem(RenderContext ctx, DataNode item) throws RenderException {
		loader.resolve(new DataWrapper(item));
	}
}
