/*
 * Implements the conditional keyword: it is configured from an element's attributes or from plain
 * values, then at render time decides whether to run its children. The decision comes from an exp
 * expression, whose result is cached by its text in a map shared by all instances, or else from an
 * operator test on an item or attribute found in the context. An else element among the children
 * is detached by addChild and runs when the test fails. A true test can end with a break or
 * continue signal thrown after the children. writeCode emits the same logic as source text through
 * a CodeWriter.
 */
package GalviLin;

import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class IfTag implements ChildAcceptor, KeywordHandler
{

	/**
	 * Shared by every tag and thread and keyed by the evaluated expression text: once a text has
	 * been evaluated, any tag producing the same text reuses that result without evaluating again.
	 */
	private static final ConcurrentHashMap<String, Boolean> CACHE = new ConcurrentHashMap<String, Boolean>();
	static final ScriptNames IF_TAG = new ScriptNames("if", "rsb:if", "api:if", "arc:if");
	private String tagName = null;
	protected DynamicContentCompiler attrExpr;
	protected String action;
	protected KeywordHandler elseBranch;
	protected DynamicContentCompiler itemExpr;
	/**
	 * Lowercased when read from an element but kept as given by the plain-value constructor; the
	 * tests below compare against lowercase names.
	 */
	protected String operator = "notnull";
	protected DynamicContentCompiler valueExpr;
	protected DynamicContentCompiler testExpr;
	protected ElementNode element;

	/**
	 * An if keyword without an element or attributes.
	 */
	public IfTag()
	{
		tagName = IF_TAG.nameFor("");
	}

	/**
	 * Reads the attributes of the if element.
	 *
	 * @param element
	 */
	public IfTag(ElementNode element)
	      throws TagException
	{
		this.element = element;
		tagName = IF_TAG.nameFor(element);
		elseBranch = null;
		Enumeration attributes = this.element.attributes.elements();
		while (attributes.hasMoreElements())
		{
			ElementAttribute attr = (ElementAttribute) attributes.nextElement();
			String attrName = attr.getName();
			String attrValue = attr.getValue();

			// Attribute names match case-insensitively; any other name aborts construction.
			if (attrName.equalsIgnoreCase("attr"))
			{
				this.attrExpr = new DynamicContentCompiler(attrValue, this.element);
			}
			else if (attrName.equalsIgnoreCase("value"))
			{
				this.valueExpr = new DynamicContentCompiler(attrValue, this.element);
			}
			else if (attrName.equalsIgnoreCase("action"))
			{
				this.action = attrValue;
			}
			else if (attrName.equalsIgnoreCase("item"))
			{
				this.itemExpr = new DynamicContentCompiler(attrValue, this.element);
			}
			else if (attrName.equalsIgnoreCase("operator"))
			{
				this.operator = attrValue.toLowerCase();
			}
			else if (attrName.equalsIgnoreCase("exp"))
			{
				this.testExpr = new DynamicContentCompiler(attrValue, this.element);
			}
			else
			{
				throw new TagException(tagName, "Unknown attribute " + attrName + ".", this.element);
			}
		}
		// Both may be given; at run time exp wins and attr, item, value and operator are then
		// ignored.
		if (this.attrExpr == null && testExpr == null)
		{
			throw new TagException(tagName, "Attribute 'attr' or 'exp' must be specified for " + tagName + ".", this.element);
		}
	}

	// lessthan / greaterthan compare numerically when both values parse, otherwise as strings
	private boolean compareValues(String attrValue, String value)
	{
		// The four equality operators compare strings directly; any operator other than those and
		// lessthan/greaterthan returns false. Example: lessthan with '10' and '9' compares 10 < 9,
		// false; with '10' and 'abc' the parse fails and '10' sorts before 'abc' as text, true.
		String s = value;
		double attrNumber;
		double valueNumber;
		if (operator.equals("equals"))
		{
			return attrValue.equals(s);
		}
		if (operator.equals("equalsignorecase"))
		{
			return attrValue.equalsIgnoreCase(s);
		}
		if (operator.equals("notequals"))
		{
			return !attrValue.equals(s);
		}
		if (operator.equals("notequalsignorecase"))
		{
			return !attrValue.equalsIgnoreCase(s);
		}

		try
		{
			attrNumber = Double.parseDouble(attrValue);
			valueNumber = Double.parseDouble(s);

			if (operator.equals("lessthan"))
			{
				if (attrNumber < valueNumber)
				{
					return true;
				}
			}
			else if (operator.equals("greaterthan"))
			{
				if (attrNumber > valueNumber)
				{
					return true;
				}
			}
		}
		catch (Exception exc)
		{
			if (operator.equals("lessthan"))
			{
				if (attrValue.compareTo(s) < 0)
				{
					return true;
				}
			}
			else if (operator.equals("greaterthan"))
			{
				if (attrValue.compareTo(s) > 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void execute(RenderContext ctx) throws RenderException
	{
		ctx.setLocation(element.location);
		ctx.enter(this);
		try
		{
			// Children run in document order and those without a handler are skipped; break and
			// continue are thrown only after all children ran, and only on the true branch.
			if (evaluateCondition(ctx))
			{
				Enumeration elements = element.getChildren().elements();
				while (elements.hasMoreElements())
				{
					ElementNode node = (ElementNode) elements.nextElement();
					KeywordHandler operation = (KeywordHandler) node.handler;
					if (operation != null)
					{
						operation.execute(ctx);
					}
				}
				if (null != action)
				{
					if (action.equalsIgnoreCase("break"))
					{
						throw new BreakSignal(element);
					}
					if (action.equalsIgnoreCase("continue"))
					{
						throw new ContinueSignal(element);
					}
				}
			}
			else if (elseBranch != null)
			{
				elseBranch.execute(ctx);
			}
		}
		catch (RenderException e)
		{
			// A render error is reported with this tag as its source and then rethrown unchanged.
			ctx.reportError(this, e);
			throw e;
		}
		finally
		{
			ctx.exit(this);
		}
	}

	/**
	 * Whether the condition of this tag holds.
	 *
	 * @param ctx
	 * @return
	 */
	protected boolean evaluateCondition(RenderContext ctx) throws RenderException
	{
		return evaluate(this, ctx);
	}

	/**
	 * Whether the tag's condition holds: its exp when given, else its operator applied to the
	 * item or attribute.
	 *
	 * @param tag
	 * @param ctx
	 * @return
	 */
	public static boolean evaluate(IfTag tag, RenderContext ctx) throws RenderException
	{
		boolean result = false;
		if (tag.testExpr != null)
		{
			String expStr = tag.testExpr.evaluate(ctx);
			// An exp that evaluates to empty text leaves the result false and touches no cache.
			if (!RsbUtils.isEmpty(expStr))
			{
				// results of evaluated expressions are cached by their text
				if (CACHE.containsKey(expStr))
				{
					result = CACHE.get(expStr).booleanValue();
				}
				else
				{
					ScriptExpression expr = null;
					// Parse and evaluation errors become TagExceptions naming the expression text,
					// and nothing is cached for it.
					try
					{
						expr = ScriptExpression.parse(expStr, 1);
					}
					catch (ExpressionException e)
					{
						throw new TagException(tag.getName(),
						      "Cannot parse expression: " + expStr + ". Error: " + CodedException.messageOf(e),
						      tag.element);
					}
					if (expr != null)
					{
						String r = null;
						try
						{
							r = expr.evaluate(null);
						}
						catch (ExpressionException e)
						{
							throw new TagException(tag.getName(),
							      "Failed to eval expression: " + expStr + ". Error: " + CodedException.messageOf(e),
							      tag.element);
						}
						// The result text goes through toBooleanOrDefault with whether it is
						// non-empty as the fallback.
						result = StringUtils.toBooleanOrDefault(r, !RsbUtils.isEmpty(r));
						CACHE.put(expStr, Boolean.valueOf(result));
					}
				}
			}
		}
		else
		{
			String attrName = null;
			String itemName = null;
			DataNode item = null;
			if (tag.itemExpr != null)
			{
				itemName = tag.itemExpr.evaluate(ctx);
				item = ctx.findItem(itemName);
			}
			if (tag.attrExpr != null)
			{
				attrName = null;
				int i = -1;

				// "item.attr" selects the attribute of a named item
				i = tag.attrExpr.evaluate(ctx).indexOf('.');
				// attr 'feed.title' reads attribute title of item feed, overriding any item given;
				// without a dot the attribute is read from that item, or from the current item
				// when none is given. Only the first dot splits, so 'a.b.c' gives item a and
				// attribute 'b.c'.
				if (i != -1)
				{
					itemName = tag.attrExpr.evaluate(ctx).substring(0, i);
					item = ctx.findItem(itemName);
					attrName = tag.attrExpr.evaluate(ctx).substring(i + 1);
				}
				else
				{
					attrName = tag.attrExpr.evaluate(ctx);
					if (tag.itemExpr == null)
					{
						item = ctx.getCurrentItem();
					}
				}
			}
			// A missing item makes null true and notnull and hasvalue false; any other operator
			// throws, naming the item or attribute expression.
			if (item == null)
			{
				if (tag.operator.equals("null"))
				{
					result = true;
				}
				else if (tag.operator.equals("hasvalue"))
				{
					result = false;
				}
				else if (!tag.operator.equals("notnull"))
				{
					String strResult = "";
					if (tag.itemExpr != null)
					{
						strResult = "Item " + tag.itemExpr.evaluate(ctx);
					}
					else if (tag.attrExpr != null)
					{
						strResult = "Attribute " + tag.attrExpr.evaluate(ctx);
					}
					throw new TagException(tag.getName(),
					      strResult + " does not exist, "
					            + "only null and notnull operators can be evaluated.",
					      tag.element);
				}
			}
			else if (attrName != null)
			{
				// Read as [attr] reads it: through the item's root and links (a called script's inputs).
				Vector values = item.getValues(attrName, true);
				int count = values == null ? 0 : values.size();
				String value = null;
				if (tag.valueExpr != null)
				{
					value = tag.valueExpr.evaluate(ctx);
				}
				// A given value with an existing attribute always goes to compareValues; the
				// presence tests below apply only when there is no value or no attribute.
				if (count > 0 && value != null)
				{
					result = tag.compareValues(item.getValue(attrName, true), value);
				}
				else if (tag.operator.equals("null"))
				{
					if (count == 0)
					{
						result = true;
					}
				}
				else if (tag.operator.equals("notnull"))
				{
					if (count > 0)
					{
						result = true;
					}
				}
				else if (tag.operator.equals("hasvalue"))
				{
					String attrVal = item.getValue(attrName, true);
					if (attrVal != null && !attrVal.equals(""))
					{
						result = true;
					}
				}
				else
				{
					// Comparison operators without a usable pair fail: more than one value, no
					// value, or (count 1) a value expression that came out null.
					if (count > 1)
					{
						throw new TagException(tag.getName(),
						      "The attribute '" + attrName + "' has more than one value. It cannot be compared with a single value.",
						      tag.element);
					}
					else if (count == 0)
					{
						throw new TagException(tag.getName(),
						      "The attribute '" + attrName + "' does not exist.",
						      tag.element);
					}
					else
					{
						throw new TagException(tag.getName(),
						      "The value '" + tag.valueExpr + "' against which the attribute '" + attrName + "' was being compared evaluates to null.",
						      tag.element);
					}
				}
			}
			else
			{
				// With an item but no attribute only presence is tested: notnull gives true, null
				// false.
				if (tag.operator.equals("notnull"))
				{
					result = true;
				}
				else if (!tag.operator.equals("null"))
				{
					throw new TagException(tag.getName(),
					      "Only null and notnull operators can be evaluated on items, attribute must be specifed for other operators.",
					      tag.element);
				}
			}
		}
		return result;
	}

	@Override
	public void addChild(ElementNode node)
	{
		// The else element is detached from the children so execute doesn't run it with the true
		// branch, and is kept as the false branch.
		if (node.handler instanceof ElseTag)
		{
			element.detachChild(node);
			elseBranch = (ElseTag) node.handler;
		}
	}

	@Override
	public String getName()
	{
		return this.tagName;
	}

	/**
	 * An if keyword built from plain attribute values, without a parse tree.
	 *
	 * @param tagName
	 * @param itemName
	 * @param attrName
	 * @param operator
	 * @param value
	 * @param exp
	 * @param action
	 */
	public IfTag(String tagName,
	      String itemName,
	      String attrName,
	      String operator,
	      String value,
	      String exp,
	      String action) throws TagException
	{
		// The expressions are compiled without an element, and no check here requires attr or exp.
		this.tagName = tagName;

		if (itemName != null)
		{
			itemExpr = new DynamicContentCompiler(itemName, null);
		}
		if (attrName != null)
		{
			attrExpr = new DynamicContentCompiler(attrName, null);
		}
		if (operator != null)
		{
			this.operator = operator;
		}
		if (value != null)
		{
			valueExpr = new DynamicContentCompiler(value, null);
		}
		if (exp != null)
		{
			testExpr = new DynamicContentCompiler(exp, null);
		}
		if (action != null)
		{
			this.action = action;
		}
	}

	/**
	 * Writes the if statement to a CodeWriter; any other visitor is only told the keyword's name.
	 *
	 * @param writer
	 */
	@Override
	public void writeCode(CodeVisitor writer) throws RenderException
	{
		if (writer instanceof CodeWriter)
		{
			generateIf((CodeWriter) writer);
		}
		else
		{
			writer.visitName(getName());
		}
	}

	/**
	 * Writes the if statement: its header, the children's code, the throw of the action and the
	 * else branch.
	 *
	 * @param writer
	 */
	private void generateIf(CodeWriter writer) throws RenderException
	{
		if (this.element != null)
		{
			// Only a tag from a parse tree has a location to write.
			writer.writeLocation(this.element).newLine();
		}
		writeIfHeader(writer);
		{
			// A tag built without a parse tree has no children.
			Enumeration elements = (this.element == null) ? new Vector().elements() : this.element.getChildren().elements();
			while (elements.hasMoreElements())
			{
				ElementNode node = (ElementNode) elements.nextElement();
				KeywordHandler operation = (KeywordHandler) node.handler;
				if (null != operation)
				{
					operation.writeCode(writer);
				}

			}

			// break and continue become throws after the children's code, matching execute.
			if (action != null)
			{
				if (action.equalsIgnoreCase("break"))
				{

					writer.write("throw new RSBBreakException(null)").endStatement();
				}
				if (action.equalsIgnoreCase("continue"))
				{

					writer.write("throw new RSBContinueException(null)").endStatement();
				}
			}
		}

		if (elseBranch != null)
		{
			// The header left the body indented; unindent closes it before else opens a new
			// indented block, and the final unindent balances whichever block is open.
			writer.unindent().write("} else {").newLine().indent();
			elseBranch.writeCode(writer);
		}
		writer.unindent().write("}").newLine();
	}

	/**
	 * Writes the opening of the if statement: the test calling RSBIfKeyWord.Exec with the tag's
	 * settings.
	 *
	 * @param writer
	 */
	protected void writeIfHeader(CodeWriter writer) throws RenderException
	{

		writer.write("if (");
		writer.write("RSBIfKeyWord.Exec(");

		// The tag's settings are written as constructor arguments, and the context follows as the
		// second argument of Exec.
		writer.newInstance("RSBIfKeyWord", getName(), itemExpr, attrExpr, operator, valueExpr, testExpr, action).write(", ");

		writer.writeContext().write(")");
		writer.write(") {").newLine().indent();
	}

}
