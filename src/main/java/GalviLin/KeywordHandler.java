package GalviLin;

/**
 * A keyword of a parsed script: the handler the parser stores in its node. A section runs its
 * children's handlers through execute, writes their code through writeCode, and names them in
 * errors through getName.
 */
public interface KeywordHandler {

	/**
	 * Runs the keyword in the context; its text goes to the context's output.
	 */
	void execute(RenderContext context);

	/**
	 * The keyword as spelled in the script, e.g. "rsb:print".
	 */
	String getName();

	/**
	 * Writes code doing what the keyword does, or only names it to a plain visitor.
	 */
	void writeCode(CodeVisitor visitor);
}
