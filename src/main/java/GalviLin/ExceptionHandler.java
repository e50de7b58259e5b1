package GalviLin;

/**
 * The catch keyword: given the failure of its section's body, it runs its children when it takes
 * that failure, and then reports it handled.
 */
public class ExceptionHandler implements Executable2 {
	static final ScriptNames TAG_NAMES = new ScriptNames("catch", "rsb:catch", "api:catch", "arc:catch");
	private ElementNode node;
	private String name;
	private OperationException exception;

	public ExceptionHandler(ElementNode node) {
		this.node = node;
		this.name = TAG_NAMES.nameFor(node);
	}

	/**
	 * The failure the next execute is about.
	 */
	public void setException(OperationException exception) {
		this.exception = exception;
	}

	@Override
	public void execute(RenderContext context) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean isHandled() {
		throw new UnsupportedOperationException("not joined yet");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void writeCode(CodeVisitor visitor) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
