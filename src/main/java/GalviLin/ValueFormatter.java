/*
 * Formats values and calls static functions for template tags, giving each call the strings
 * produced by evaluating a list of argument pieces. Each public method first evaluates or applies
 * the pieces into the shared evaluated array. It then hands that array to a formatter or function
 * obtained from the RenderContext. When no formatter name is set, evaluateAttribute uses the
 * static default formatters. Failures are rethrown as TagException, with a message that
 * re-evaluates the pieces to show the arguments next to the formatter or function name and the
 * description.
 */
package GalviLin;

import java.util.Vector;

class ValueFormatter
{
	private static AttributeFormatter defaultAttributeFormatter = new DefaultAttributeFormatter();
	private static Formatter defaultFeedFormatter = new DefaultFeedFormatter();
	private static ItemFormatter defaultItemFormatter = new DefaultItemFormatter();

	/**
	 * Argument expressions, each cast to DynamicContentCompiler. When this is null, evaluatePieces
	 * leaves evaluated untouched.
	 */
	private Vector pieces;

	/**
	 * Results of the latest evaluatePieces call, one per piece in the same order. Each call
	 * overwrites it, and it is read right after being filled.
	 */
	private String[] evaluated;
	private String formatterName;

	private String description = "";
	/**
	 * Node attached to every TagException raised by this class.
	 */
	private ElementNode source;

	/**
	 * Leaves formatterName null, so evaluateAttribute falls back to the default formatters and
	 * applyValue returns at once.
	 */
	public ValueFormatter(ElementNode node, String description) throws TagException
	{
		this.source = node;
		this.description = description;
	}

	public ValueFormatter(String formatterName, Vector pieces, String description, ElementNode node) throws TagException
	{
		// A null or empty name is rejected here, while the other constructor leaves the name null.
		if(formatterName == null || formatterName.length() <= 0)
		{
			throw new TagException("rsb:format",
					"Malformed formatter, null formatter.", node);
		}
		this.source = node;
		this.formatterName = formatterName;
		this.pieces = pieces;
		this.description = description;
	}

	/**
	 * Pieces are evaluated in order. An exception from any piece propagates and leaves evaluated
	 * only partly filled.
	 */
	private void evaluatePieces(RenderContext ctx) throws RenderException
	{
		if(pieces == null)
		{
			return;
		}
		evaluated = new String[pieces.size()];
		for(int i=0; i<pieces.size(); i++)
		{
			evaluated[i] = ((DynamicContentCompiler)pieces.elementAt(i)).evaluate(ctx);
		}
	}
	/**
	 * Runs apply on each piece only for its effect. evaluated is replaced by an array of nulls of
	 * the same length because no results are kept.
	 */
	private void applyPieces(RenderContext ctx) throws RenderException
	{
		if(pieces == null)
		{
			return;
		}
		evaluated = new String[pieces.size()];
		for(int i=0; i<pieces.size(); i++)
		{
			((DynamicContentCompiler)pieces.elementAt(i)).apply(ctx);
		}
	}



	/**
	 * tagType selects the target: 2 is one attribute, 3 the whole item and 4 a feed. Any other
	 * value returns "" after the pieces are evaluated.
	 */
	public String evaluateAttribute(RenderContext ctx, DataNode data, boolean fromPointer, String itemName, int tagType) throws RenderException
	{
		try
		{
			String value = "";
			evaluatePieces(ctx);

			if(tagType == 2) // attribute of an item
			{
				AttributeLookup lookup = RsbUtils.parseItemName(itemName);
				// parseItemName returns null for a name it cannot parse. The TagException thrown
				// here is wrapped again by the catch below, which adds the formatter details.
				if(lookup == null)
				{
					throw new TagException("rsb:format", "Attempt to reference the value of an attribute using an invalid name " + itemName, source);
				}
				if(lookup.isWildcard)
				{
					ItemFormatter ff = (formatterName == null) ? defaultItemFormatter : ctx.getItemFormatter(formatterName);
					DataNode node = data;
					// data.select is skipped only when reading through a pointer with a prefix of
					// null or "*" and a name of "*", which is the whole current node. Otherwise
					// the node is narrowed to the named part.
					if((!fromPointer) || ((lookup.prefix != null && !lookup.prefix.equals("*")) || !lookup.name.equals("*")))
					{
						node = data.select(itemName, fromPointer);
					}
					value = ff.format(new DataWrapper(node), evaluated);
				}
				else
				{
					AttributeFormatter af = (formatterName == null) ? defaultAttributeFormatter : ctx.getAttributeFormatter(formatterName);

					// A prefixed name is looked up as prefix:name, so prefix x and name y give
					// "x:y".
					Vector vals = data.getValues((lookup.prefix == null) ? lookup.name : lookup.prefix + ":" + lookup.name, fromPointer);
					String[] inValues = null;
					if(lookup.isArray) // array
					{
						// Indexes start at 1. With values [a, b, c], index 2 gives "b" and index 4
						// exceeds the size and gives a single null. Index -1 always passes this
						// check and gives the count "3".
						if(vals == null || vals.size() < lookup.index)
						{
							inValues = new String[1];
							inValues[0] = null;
						}
						else
						{
							inValues = new String[1];
							if(lookup.index == -1)
							{
								if(lookup.suffix != null)
								{
									throw new TagException("rsb:format", "Invalid array suffix " + lookup.suffix, source);
								}
								// index -1 yields the number of values
								inValues[0] = "" + vals.size();
							}
							else
							{
								inValues[0] = (String)vals.elementAt(lookup.index-1);
							}
						}
					}
					else// all values
					{
						// A null vector yields a one-element array holding null. An empty vector
						// yields an empty array.
						if(vals == null)
						{
							inValues = new String[1];
							inValues[0] = null;
						}
						else
						{
							inValues = new String[vals.size()];
							for(int i=0; i<vals.size(); i++)
							{
								inValues[i] = (String)vals.elementAt(i);
							}
						}
					}
					value = af.format(inValues, evaluated);
				}
			}
			else if(tagType == 3) // whole item
			{
				ItemFormatter ff = (formatterName == null) ? defaultItemFormatter : ctx.getItemFormatter(formatterName);
				value = ff.format(new DataWrapper(data), evaluated);
			}
			else if(tagType == 4) // feed
			{
				Formatter ff = (formatterName == null) ? defaultFeedFormatter : ctx.getFeedFormatter(formatterName);
				// Feed items are found in ctx.savedFeeds under the key that data derives from
				// itemName. A missing or empty list is an error.
				Vector feedItems = (Vector)ctx.savedFeeds.get(data.getFeedKey(itemName));
				if(feedItems == null || feedItems.size() == 0)
				{
					throw new TagException("rsb:format", "No feed url found in :" + itemName, source);
				}

				// Only the first item is formatted with the evaluated arguments. Later items go
				// through formatItem, and the result of finish is appended last.
				value = ff.format(new DataWrapper((DataNode)feedItems.elementAt(0)), evaluated);
				for(int i=1; i<feedItems.size(); i++)
				{
					value += ff.formatItem(new DataWrapper((DataNode)feedItems.elementAt(i)));
				}
				value += ff.finish();
			}
			return value;
		}

		catch(Exception ioe)
		{
			// Every exception is wrapped here, including the TagExceptions thrown above. Take item
			// x:y with one piece evaluating to 5. With no formatter the summary is [ x:y ]("5"),
			// and with formatter upper it is [ x:y | upper("5") ].
			boolean defaultFormat = false;
			String errMsg = "[ " + itemName;
			if(formatterName == null)
			{
				errMsg += " ]";
				defaultFormat = true;
			}
			else
			{
				errMsg += " | " + formatterName;
			}

			String parts = "";
			if(pieces != null)
			{
				parts += "(";
				for(int i=0; i<pieces.size(); i++)
				{
					if(i==0)
					{
						parts += "\"";
					}
					else
					{
						parts += ", \"";
					}
					try
					{
						// The pieces are evaluated again for the message. A piece that fails is
						// shown by its toString between FAILED markers, and the report carries on.
						parts += ((DynamicContentCompiler) pieces.elementAt ( i ) ).evaluate ( ctx );
					}
					catch(Exception e)
					{
						parts+= " FAILED -> " + ((DynamicContentCompiler) pieces.elementAt ( i ) ).toString() + " <- FAILED ";
					}
					parts += "\"";
				}
				parts += ")";
			}
			errMsg += parts;
			if(!defaultFormat)
			{
				errMsg += " ]";
			}
			throw new TagException("rsb:format",
					"Formatter " + errMsg +
					" failed in the evaluation of " + description.trim() + ". The error was:\n" +
					CodedException.messageOf(ioe), source);
		}
	}



	/**
	 * Returns at once when no formatter is named. Otherwise it applies the pieces and looks the
	 * formatter up without calling it, and an exception from either step is rethrown through
	 * buildValueError.
	 */
	public void applyValue(RenderContext ctx, String inValue) throws RenderException
	{
		if(formatterName == null || formatterName.length() <= 0)
		{
			return;
		}
		try
		{
			applyPieces(ctx);
			ctx.getAttributeFormatter(formatterName);
		}
		catch(Exception ioe)
		{
			throw buildValueError(ctx, inValue, ioe);
		}
	}

	/**
	 * inValue is the single input to the named attribute formatter, given together with the
	 * evaluated pieces. Any failure, including one from the lookup, is reported with inValue
	 * included.
	 */
	public String formatValue(RenderContext ctx, String inValue) throws RenderException
	{
		try
		{
			evaluatePieces(ctx);
			AttributeFormatter af = ctx.getAttributeFormatter(formatterName);
			return af.format(new String[]{inValue}, evaluated);
		}
		catch(Exception ioe)
		{
			throw buildValueError(ctx, inValue, ioe);
		}
	}
	/**
	 * Puts each piece's value on its own line after "Parameters:" and also adds the value being
	 * formatted, which the evaluateAttribute message leaves out.
	 */
	private TagException buildValueError(RenderContext ctx, String inValue, Exception ioe)
	{
		// The placeholder names the error only; the field stays unset, so later calls use the defaults.
		String name = formatterName;
		if(name == null)
		{
			name = "[] - ValueOf";
		}
		String parts = "";
		if(pieces != null)
		{
			for(int i=0; i<pieces.size(); i++)
			{
				try
				{
					// The newline goes in before evaluation, so the text for a failed piece still
					// starts on its own line.
					parts += "\n";
					parts += ((DynamicContentCompiler)pieces.elementAt(i)).evaluate(ctx);
				}
				catch(Exception e)
				{
					parts += "Unable to evaluate: " + ((DynamicContentCompiler)pieces.elementAt(i)).toString();
				}
			}
		}
		return new TagException("rsb:format",
				"Formatter " + name +
				" failed in the evaluation of " + description.trim() + ". The error was:\n" +
				CodedException.messageOf(ioe) + "\nValue: " + inValue + "\nParameters: " + parts,
				source);
	}


	/**
	 * Applies the pieces, resolves the namespace and then calls the function only for its effect,
	 * discarding the result. A null namespace falls back to a fixed default.
	 */
	public void applyStatic(RenderContext ctx, String namespace, String functionName) throws RenderException
	{
		try
		{
			applyPieces(ctx);
			if(namespace != null)
			{
				namespace = namespace + "." + namespace;
			}
			else
			{
				namespace = ("RSSBus.RsbOps".toLowerCase() + ".RSBFunctions");
			}
			ctx.evaluateFunction(namespace, functionName, evaluated);

		}
		catch(Exception ioe)
		{
			// The message shows the resolved namespace only if the failure happened after it was
			// assigned. A failure while applying the pieces reports the namespace that was passed
			// in.
			throw buildStaticError(ctx, namespace, functionName, ioe);
		}
	}

	public String evaluateStatic(RenderContext ctx, String namespace, String functionName) throws RenderException
	{
		try
		{
			evaluatePieces(ctx);
			if(namespace != null)
			{
				namespace = namespace + "." + namespace;
			}
			else
			{
				namespace = ("RSSBus.RsbOps".toLowerCase() + ".RSBFunctions");
			}
			Object val = ctx.evaluateFunction(namespace, functionName, evaluated);
			// A null result stays null and does not become the text "null".
			return (val == null) ? null : val.toString();

		}
		catch(Exception ioe)
		{
			throw buildStaticError(ctx, namespace, functionName, ioe);
		}
	}
	/**
	 * With namespace ns, function f and pieces evaluating to a and b, the message reads Static
	 * function [ ns.f("a", "b") ] failed in the evaluation of the description, followed by the
	 * cause.
	 */
	private TagException buildStaticError(RenderContext ctx, String namespace, String functionName, Exception ioe)
	{
		String innerMsg = "[ " + namespace + "." + functionName;
		String parts = "";
		if(pieces != null)
		{
			parts += "(";
			for(int i=0; i<pieces.size(); i++)
			{
				if(i==0)
				{
					parts += "\"";
				}
				else
				{
					parts += ", \"";
				}
				try
				{
					parts += ((DynamicContentCompiler)pieces.elementAt(i)).evaluate(ctx);
				}
				catch(Exception e)
				{
					parts += " FAILED -> " + ((DynamicContentCompiler)pieces.elementAt(i)).toString() + " <- FAILED ";
				}
				parts += "\"";
			}
			parts += ")";
		}
		innerMsg += parts;
		innerMsg += " ]";

		return new TagException("rsb:format",
				"Static function " + innerMsg +
				" failed in the evaluation of " + description.trim() + ". The error was:\n" +
				CodedException.messageOf(ioe), source);
	}



}
