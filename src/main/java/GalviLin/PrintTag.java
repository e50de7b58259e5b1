/*
 * Print keyword that holds text taken from an element, or passed in directly. It renders that
 * text, after dynamic evaluation unless literal, as bytes to the context output stream, and also
 * to the feed stream when printtofeed is set. The dynamic evaluator is built once and reused
 * across executions. writeCode either gives a generic visitor the tag name or emits Java that
 * builds and executes an RSBPrintKeyWord, splitting long text into chunks.
 */
package GalviLin;

import java.io.OutputStream;
import java.util.Enumeration;

public class PrintTag implements KeywordHandler
{
	final static ScriptNames TAG_NAMES = new ScriptNames("print", "rsb:print", "api:print", "arc:print");

	private String tagName = null;
	private StringBuffer buffer = new StringBuffer();
	boolean literal = false;
	boolean printToFeed = false;
	private DynamicContentCompiler dynamicCompiler;

	/**
	 * Longest text emitted in one generated string literal; longer text is split into pieces of
	 * this many characters.
	 */
	private static final int CHUNK_SIZE = 32768;

	private ElementNode node;

	public PrintTag(ElementNode node) throws TagException
	{
		this.node = node;
		tagName = TAG_NAMES.nameFor(node);

		// Start with the text of the element.
		buffer.append(this.node.text);

		// Parse the attributes
		Enumeration attrEnum = this.node.attributes.elements();
		while (attrEnum.hasMoreElements())
		{
			ElementAttribute attr = (ElementAttribute) attrEnum.nextElement();
			String attrName = attr.getName();
			String attrValue = attr.getValue();
			// Only printtofeed and literal are accepted, with names matched case-insensitively,
			// and any other attribute fails construction; a value counts as true only when it
			// equals "true" ignoring case.
			if (attrName.equalsIgnoreCase("printtofeed"))
			{
				printToFeed = attrValue.toLowerCase().equals("true");
			}
			else if (attrName.equalsIgnoreCase("literal"))
			{
				literal = attrValue.toLowerCase().equals("true");
			}
			else
			{
				throw new TagException(this.getName(),
						"Unknown attribute \"" + attrName + "\".", this.node);
			}
		}
	}

	void append(String str) throws RenderException
	{
		buffer.append(str);
	}

	@Override
	public void execute(RenderContext context) throws RenderException
	{
		context.setLocation(this.node.location);
		// enter and exit are paired through finally even when writeOutput fails; a RenderException
		// is reported on the context before being rethrown.
		context.enter(this);

		try
		{
			writeOutput(this, context);
		}
		catch (RenderException e)
		{
			context.reportError(this, e);
			throw e;
		}
		finally
		{
			context.exit(this);
		}
	}

	public static void writeOutput(PrintTag element, RenderContext context) throws RenderException
	{
		try
		{
			// Text is turned into bytes according to OutputFlags.forceNonUnicode.
			byte[] bytes = compileBytes(element, context, OutputFlags.forceNonUnicode);
			if (bytes == null)
			{
				// A null result from compileText writes nothing to either stream.
				return;
			}

			OutputStream outs = context.getOutputStream();
			if (outs != null)
			{
				outs.write(bytes);
			}

			if (element.printToFeed && context.feedStream != null)
			{
				context.feedStream.write(bytes);
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a write error on either stream or a RenderException from
			// compilation, is rethrown as a TagException with this tag's name and node.
			throw new TagException(element.getName(), CodedException.messageOf(ex), element.node);
		}

	}

	static byte[] compileBytes(PrintTag element, RenderContext context, boolean forceNonUnicode)
			throws RenderException
	{
		byte[] bytes = null;
		String output = compileText(element, context);
		if (output != null)
		{
			if (forceNonUnicode)
			{
				bytes = ByteUtils.toNonUnicodeBytes(output);
			}
			else
			{
				bytes = ByteUtils.toBytes(output);
			}
		}

		return bytes;
	}

	public String getText()
	{
		return buffer.toString();
	}

	static String compileText(PrintTag element, RenderContext context) throws RenderException
	{
		// Check to see if the buffer contains any dynamic content, if so
		// the content must be compiled at render time to get the correct output
		// of the literal attribute
		String output = "";
		if (element.literal)
		{
			output = element.buffer.toString();
		}
		else
		{
			if (element.dynamicCompiler == null)
			{
				// Created on the first non-literal render and cached on the element, so later
				// renders reuse it.
				element.dynamicCompiler = new DynamicContentCompiler(element.buffer.toString(),
						element.node, false);
			}
			output = element.dynamicCompiler.evaluate(context);
		}
		return output;
	}

	@Override
	public String getName()
	{
		return this.tagName;
	}

	/**
	 * Builds the tag from given values instead of element attributes; node stays null.
	 */
	public PrintTag(String tagName, String data, boolean printToFeed, boolean literal)
			throws TagException
	{
		this.tagName = tagName;
		buffer.append(data);
		this.printToFeed = printToFeed;
		this.literal = literal;
	}

	@Override
	public void writeCode(CodeVisitor visitor) throws RenderException
	{
		if (visitor instanceof CodeWriter)
		{
			generateCode((CodeWriter) visitor);
		}
		else
		{
			visitor.visitName(getName());
		}
	}

	private void generateCode(CodeWriter writer) throws RenderException
	{
		// The raw text is written into the generated code as a comment ahead of any statement.
		writer.comment(buffer.toString()).newLine();

		// try to optimize the code for string generation if there is no dynamic content
		StringBuffer compiledText = buffer;
		boolean isLiteral = literal;
		if (!isLiteral)
		{
			DynamicContentCompiler compiler = new DynamicContentCompiler(compiledText.toString(),
					this.node, false);
			// Text without dynamic content is evaluated once here with a null context and emitted
			// as literal, so the generated code does no evaluation at run time.
			if (!compiler.hasDynamicContent())
			{
				writer.comment("No Dynamic content, the compiled code is optimized.").newLine();
				isLiteral = true;
				compiledText = new StringBuffer(compiler.evaluate(null));
			}
		}

		// Example: 70000 characters exceed the chunk size, so the else branch emits appends of
		// 32768, 32768 and 4464 characters to a generated String variable, which is then passed in
		// place of a single literal.
		if (compiledText.length() <= CHUNK_SIZE)
		{
			writer.write("RSBPrintKeyWord.Exec(");
			writer.newInstance("RSBPrintKeyWord", this.getName(), compiledText.toString(), printToFeed,
					isLiteral).write(", ");
			writer.writeContext().write(")").endStatement();
		}
		else
		{
			StringVariable printString = new StringVariable();
			printString.name = writer.newVariable("buffer");
			writer.write("String ").write(printString.name).write(" = \"\"").endStatement();
			for (int chunkStart = 0; chunkStart < compiledText.length(); chunkStart += CHUNK_SIZE)
			{
				// Math.min trims the last chunk to the end of the text instead of running past it.
				int chunkEnd = Math.min(compiledText.length(), chunkStart + CHUNK_SIZE);
				writer.write(printString.name).write(" += ")
						.writeQuoted(compiledText.substring(chunkStart, chunkEnd)).endStatement();
			}

			writer.write("RSBPrintKeyWord.Exec(");
			writer.newInstance("RSBPrintKeyWord", this.getName(), printString, printToFeed, isLiteral).write(", ");
			writer.writeContext().write(")").endStatement();
		}
	}
}
