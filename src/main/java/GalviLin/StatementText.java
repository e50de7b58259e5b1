package GalviLin;

/**
 * The SQL text of a statement; its ? placeholders take the parameters in the order they were set.
 */
public class StatementText {
	private final String text;

	public StatementText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
