/*
 * Runs an enum template keyword that repeats its child elements once per entry. It iterates a
 * numeric or single-character range, a delimited list, or the attribute values of a data item. The
 * constructor compiles each attribute into a dynamic expression and rejects conflicting
 * combinations. execute calls enumerate, which pushes one shared output node as both output and
 * scope. The range, list or attribute walk fills _value, _index, _attr, _count and _separator on
 * that node and calls emitEntry for each entry. A first block runs once before the first entry and
 * a last block once after the final entry, and only when at least one entry was emitted. writeCode
 * emits equivalent generated code instead of running the tag.
 */
package GalviLin;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class EnumTag implements ChildAcceptor, KeywordHandler
{
	/**
	 * Keyword alias under which the element was written, as returned by KEYWORDS.nameFor; it is
	 * used in error messages and generated code.
	 */
	private String name = null;
	/**
	 * When set, this overrides separator for the _separator value that emitEntry exposes.
	 */
	private DynamicContentCompiler listSeparator = null;
	/**
	 * Filled from either the attr or the prefix attribute; it may carry an item name before a dot.
	 */
	private DynamicContentCompiler attr;
	private DynamicContentCompiler recurse = null;
	private DynamicContentCompiler list = null;
	private DynamicContentCompiler range = null;
	private DynamicContentCompiler separator = null;
	/**
	 * True only when the expand attribute equals true, ignoring case; any other value leaves it
	 * false.
	 */
	private boolean expand = false;

	private DynamicContentCompiler item;
	private DynamicContentCompiler namespace;
	/**
	 * Null for tags built with the parse-tree-less constructor; executeChildren and generateCode
	 * check for that.
	 */
	private ElementNode element = null;
	
	/**
	 * Set by addChild when a first block child is found; that child is detached from element so it
	 * runs only through executeFirst.
	 */
	private FirstBlockNode firstChild = null;
	private LastBlockNode lastChild = null;
	
	// The item to hold current data values
	private DataNode output = null;
	
	// The keys for entries into the output data item
	private static final String ENUM_KEY = "_enum";
	/**
	 * INDEX_KEY, ATTR_KEY, VALUE_KEY and COUNT_KEY hold the same strings that enumerate writes as
	 * literals, so both spellings reach the same entries.
	 */
	private static final String INDEX_KEY = "_index";
	private static final String ATTR_KEY = "_attr";
	private static final String VALUE_KEY = "_value";
	private static final String COUNT_KEY = "_count";
	private static final String SUFFIX_KEY = "_suffix";
	private static final String SEPARATOR_KEY = "_separator";
	
	// whether or not the separator has been written yet
	private boolean separatorWritten = false;

	// possible aliases for this keyword
	static final ScriptNames KEYWORDS = 
		new ScriptNames("enum", "rsb:enum", "api:enum", "arc:enum");


	/**
	 * Creates a new EnumTag object
	 * 
	 * @param element The originating element node
	 * 
	 * @throws TagException If the parameters are incorrect
	 */
	public EnumTag(ElementNode element)
		throws TagException
	{
		// Attribute names are matched ignoring case, except the sep and listseparator prefixes,
		// which use a case-sensitive startsWith; any other name is rejected.
		this.element = element;
		this.name = KEYWORDS.nameFor(this.element);
		String key, value;
		Enumeration e = this.element.attributes.elements();

		while (e.hasMoreElements()) {
		   
		    Attribute attr = (Attribute) e.nextElement();
		    key = attr.getName();
		    value = attr.getValue();
		   
		    if (key.equalsIgnoreCase("item"))  {
		        this.item = new DynamicContentCompiler(value, this.element);
		    }
		    else if (key.equalsIgnoreCase("attr") || key.equalsIgnoreCase("prefix")) {
		        this.attr = new DynamicContentCompiler(value, this.element);
		    }
		    else if (key.equalsIgnoreCase("ns")) {
		        this.namespace = new DynamicContentCompiler(value, this.element);
		    }
		    else if (key.startsWith("sep")) {
		        this.separator = new DynamicContentCompiler(value, this.element);
		    }
		    else if (key.startsWith("listseparator")) {
		        this.listSeparator = new DynamicContentCompiler(value, this.element);
		    }
            else if (key.equalsIgnoreCase("range")) {
                this.range = new DynamicContentCompiler(value, this.element);
            }
		    else if (key.equalsIgnoreCase("list")) {
		        this.list = new DynamicContentCompiler(value, this.element);
            }
			else if (key.equalsIgnoreCase("recurse")) {
				this.recurse = new DynamicContentCompiler(value, this.element);
			}
            else if (key.equalsIgnoreCase("expand")) {
                this.expand = value.equalsIgnoreCase("true");
            }
            else {
                throw new TagException(getName(), "Unknown attribute " + key + ".", this.element);
		    }
		}
		
		
		// Validation runs after all attributes are read, so the order of attributes in the source
		// does not matter.
		if (this.namespace != null && this.attr != null)  {
			throw new TagException(getName(), "An item can be enumerated based on a prefix OR a namespace, not both.", this.element);
		}
        
        // List mode accepts only list, the separators, recurse and expand; item, prefix, namespace
        // and range are all rejected with it.
        if ((this.list != null) && ((this.item != null) || (this.attr != null) || (this.namespace != null) || (this.range != null))) {
            throw new TagException(getName(), "Only list and separator may be specified when enumerating through a list.", this.element);
        }

        // Range mode may not be combined with item, prefix or namespace; list with range is
        // already rejected by the previous check.
        if ((this.range != null) && ((this.item != null) || (this.attr != null) || (this.namespace != null))) {
            throw new TagException(getName(), "Item, prefix or separator should not be specified while enumerating through a range", this.element);
        }               
    }


    /**
     * Before running the children it sets _separator: listSeparator wins over separator, the
     * default is a comma, and the first entry of a run gets an empty string and triggers the first
     * block. A ContinueSignal from the children ends only the current entry, so the loop moves on
     * to the next one.
     */
    private static void emitEntry(EnumTag tag, RenderContext ctx)
        throws RenderException
    {
        try {
            String sep = ",";

            // Use separator if specified
            if (tag.separator != null) {
                sep = tag.separator.evaluate(ctx);
            }
			
            if (tag.listSeparator != null) {
                sep = tag.listSeparator.evaluate(ctx);
            }

            // separatorWritten is cleared at the start of enumerate, so the first block runs once
            // per enumeration and not once per entry.
            if (tag.separatorWritten == false) {
                tag.executeFirst(ctx);
                sep = "";
            }

            tag.separatorWritten = true;

            tag.output.setValue(SEPARATOR_KEY, sep);
            
            // Execute this with the child elements
            tag.executeChildren(ctx);
        }
        catch (ContinueSignal ce) {}
    }

    
    /**
     * Splits the evaluated list on the literal separator, which defaults to a newline and is
     * regex-quoted so characters such as | or . are not treated as patterns. For example, a,,b
     * with separator , yields _count 3 and then emits a with _index 1 and b with _index 3; blank
     * items are skipped, but they still count and keep their position.
     */
    private static void enumerateList(EnumTag tag, RenderContext ctx)
        throws RenderException
    {  
        String list = tag.list.evaluate(ctx);
        String sep = "\n";
        
        // Use separator if specified
        if (tag.separator != null) {
            sep = tag.separator.evaluate(ctx);
        }

        // String.split drops trailing empty strings, so a trailing separator does not add to
        // _count.
        String[] items = list.split(RsbUtils.quoteForRegex(sep));
        
        // Set the count entry.
        tag.output.setValue(COUNT_KEY, "" + items.length);

        for (int i=0; i < items.length; i++) {
            String trimmedItem = items[i].trim();
            if (!trimmedItem.equals("")) {
                tag.output.setValue(INDEX_KEY, "" + (i+1));
                tag.output.setValue(VALUE_KEY, trimmedItem);
                emitEntry(tag, ctx);
            }
        }
    }


    /**
     * A range without .. counts from 1 when it is an integer, so 5 gives 1 to 5, and from a when
     * it is not, so e gives a to e. A descending range steps down, so 3..1 gives 3, 2, 1. Both
     * ends are inclusive, and only _value is set for each step.
     */
    private static void enumerateRange(EnumTag tag, RenderContext ctx)
        throws RenderException
    {
        String range = tag.range.evaluate(ctx);
        String from = null;
        String to = null;
        int index = -1;

        if ((index = range.indexOf("..")) == -1) {
            from = "1";
            to = range;
            if (!RsbUtils.isInteger(to)) {
                from = "a";
            }
        }
        else {
            from = range.substring(0, index);
            to = range.substring(index+2);
        }

        if (RsbUtils.isInteger(to)) {
            int incr = 1;
            int i = 0;
            int int_from = 0;
            int int_to   = 0;

            int_to = RsbUtils.parseIntOrZero(to);

            // A numeric upper end needs a numeric lower end; a mix such as a..5 is rejected.
            if (!RsbUtils.isInteger(from)) {
                throw new TagException(tag.getName(), "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", tag.element);
            }
            
            int_from = RsbUtils.parseIntOrZero(from);
            
            if (int_to < int_from) {
                incr = -1;
            }
            
            // The loop stops after int_to, because the bound is one step beyond it in the
            // direction of travel; equal ends produce a single entry.
            for (i = int_from; i != int_to+incr; i += incr)  { 
                tag.output.setValue(VALUE_KEY, i + "");
                emitEntry(tag, ctx);
            }
        }
        else if ((to.length() != 1) || (from.length() != 1)) {
            throw new TagException(tag.getName(), "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", tag.element);
        }
        else {
            char char_from = from.charAt(0);
            char char_to = to.charAt(0);
            int i;

            int incr = 1;

            if (char_to < char_from)  {
                incr = -1;
            }

            for (i = char_from; i != char_to+incr; i = i + incr) {
                tag.output.setValue(VALUE_KEY, (char) i + "");                
                emitEntry(tag, ctx);
            }
        }
    }

	/**
	 * Executes the operation of the enum element
	 * 
	 * @param ctx The render context
	 * 
	 * @throws RenderException
	 */
	@Override
	public void execute(RenderContext ctx) throws RenderException {
		// The location is set before enter so that any error reported below points at this
		// element; exit runs in finally even when rendering fails.
		ctx.setLocation(this.element.location);
		ctx.enter(this);
		try {
			enumerate(this, ctx);
		}
		catch (RenderException re) {
			// Errors are reported to the context and then rethrown, so callers still see the
			// failure.
			ctx.reportError(this, re);
			throw re;
		}
		finally {
			ctx.exit(this);
		}
	}

	
	/**
	 * Runs the enumeration over a range, a list or the attributes of an item
	 * 
	 * @param tag EnumTag object, containing all the data
	 * @param ctx Instance of RenderContext
	 * 
	 * @throws RenderException
	 */
	public static void enumerate(EnumTag tag, RenderContext ctx)
		throws RenderException
	{    
		// Init
        tag.separatorWritten = false;
		// The default pattern * enumerates every attribute of the chosen item.
		String attr = "*";
		DataNode item2 = null;
		String ns = null;
        
		// save the output node for recursion
		if (tag.output == null) {
			// The node name comes from ctx.uniqueName, so separate enum tags do not share the same
			// data set.
			tag.output = ctx.getDataSet(ctx.uniqueName(ENUM_KEY));
		}
		
		// figure out the attr
		if (tag.attr != null) {
			// An attr value such as row.name* is split at the first dot: the part before names the
			// item and the rest becomes the lowercased pattern. A trailing dot is rejected, and a
			// dotted attr may not be combined with item.
			attr = tag.attr.evaluate(ctx);
			
			int index2 = attr.indexOf('.');

			if (tag.item != null && index2 != -1) {
				throw new TagException(tag.getName(), "You can either specify an item name using the " +
											 "item parameter or as part of the attr parameter but not " +
											 "both. Item parameter specified is " + 
											 tag.item.evaluate(ctx) + " and attr parameter specified is " +
											 attr + ".", tag.element);
			}
			
			if (index2 != -1) {
				// Get the first bit
				if (index2 == attr.length() - 1) {
					throw new TagException(tag.getName(), "The attr parameter should not end in '.'", tag.element);
				}
				// The item found here becomes item2 only when no item attribute is given; an item
				// attribute would already have been rejected above.
				item2 = ctx.findItem(attr.substring(0, index2));
				attr = attr.substring(index2+1).toLowerCase();
			}	
		}
		
		// Get the correct item
		if (tag.item != null) {
			String itemName = tag.item.evaluate(ctx);
			
			
			// The name _ selects the current item instead of looking one up by name.
			if (itemName.equals("_")) {
				item2 = ctx.getCurrentItem();
			}
			else {
				item2 = ctx.findItem(itemName);
			}
			
			if (item2 == null) {
				throw new TagException(tag.getName(), "The item " + tag.item.evaluate(ctx) + " does not exist.", tag.element);
			}
		}
		else if (item2 == null) {
			// Without an item attribute or a dotted attr, enumeration runs over the current item.
			item2 = ctx.getCurrentItem();
		}
		
		if (tag.namespace != null) {
			ns = tag.namespace.evaluate(ctx);
		}
		
        // Clear the output node, otherwise it is left over from another enum
        tag.output.clear();
        
        // Add the item as a child to the output
		tag.output.setRoot(item2);

		try {
			Vector children = null;
			String name_str = null;
			boolean include_all = true;
			
			// prepare a good placeholder for the name
			ctx.pushOutput(tag.output);
			// Output and scope are both pushed so that the children can read _value and the other
			// keys from the output node; the finally block pops them in reverse order.
			ctx.pushScope(tag.output);
			
            if (tag.range != null) {
                enumerateRange(tag, ctx);
            }
            else if (tag.list != null) {
                enumerateList(tag, ctx);
            }
            else {
                // Only the value false, ignoring case, turns recursion off; a missing or other
                // recurse value keeps include_all true.
                if (tag.recurse != null) {
                    if (tag.recurse.evaluate(ctx).toLowerCase().equals("false")) {
                        include_all = false;
                    }
                }

                // A trailing * enumerates all matching attributes
                if (!attr.endsWith("#") && attr.endsWith("*")) {
                    // get a sorted list of children
                    if (ns != null) {
                        // The namespace pattern takes precedence over attr when listing names and
                        // gets an @ prefix.
                        ns = "@" + ns;
                        children = item2.listNames(ns, include_all);
                    }
                    else {
                        children = item2.listNames(attr, include_all);
                    }

                    // Names are sorted so that entries come out in a stable alphabetical order
                    // regardless of how the item stores them.
                    Collections.sort(children);

                    String sep = "\n";

                    if (tag.separator != null) {
                        sep = tag.separator.evaluate(ctx);
                    }

                    int n = 0;
                    // for each child, add them to the feedspec			
                    for (int i = 0; i < children.size(); i++) {
                        // n counts only names that do not start with an underscore, so _index
                        // numbers the visible attributes from 1 without gaps.
                        name_str = (String)children.elementAt(i);  

                        // Don't process special names
                        if (!name_str.startsWith("_")) {
                            n++;

                            AttributeLookup fs = RsbUtils.parseItemName(name_str);
                            if (fs != null) {		

                                Vector values = item2.getValues(fs.qualifiedName, true);
                                if (values != null) {
                                    String values_str = "";

                                    // IF expand thne output a block for each value. Expand only applies if there are mutiple values.
                                    if (tag.expand && values.size()>1) {
                                        for (int j = 0; j < values.size(); j++) {
                                            tag.output.setValue("_count", "" + values.size());
                                            tag.output.setValue("_attr", name_str + "#" + (j+1));
                                            tag.output.setValue("_value", (String) values.elementAt(j));
                                            tag.output.setValue("_index", "" + n);
                                            emitEntry(tag, ctx);
                                        }
                                    }
                                    else {
                                        // Otherwise the values are joined with the separator,
                                        // which defaults to a newline, and emitted as one entry;
                                        // _count still reports the number of values.
                                        for (int j = 0; j < values.size(); j++) {
                                            if (j != 0) {
                                                values_str += sep;
                                            }
                                            values_str += (String) values.elementAt(j);
                                        }

                                        tag.output.setValue("_count", "" + values.size());
                                        tag.output.setValue("_attr",  name_str);
                                        tag.output.setValue("_value", values_str);
                                        tag.output.setValue("_index", "" + n);
                                        emitEntry(tag, ctx);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    //Assume they want to iterate over a specific element.

                    //Strip off a trailing # so the name can be used for the feedspec.
                    if (attr.endsWith("#")) {
                        // A trailing # is removed so that name# and name address the same
                        // attribute; only a trailing * selects the pattern branch above.
                        attr = attr.substring(0,attr.length()-1);
                    }

                    AttributeLookup fs = RsbUtils.parseItemName(attr);
                    
                    if (fs != null) {
                        //get a vector of values for that attr
                        Vector values = item2.getValues(fs.qualifiedName,true);
                        if (values!= null) {
                            // Each value of the named attribute becomes its own entry, numbered
                            // from 1 in both _attr and _index.
                            for (int x=0; x<values.size(); x++) {
                                tag.output.setValue("_attr",  attr + "#" + (x+1));
                                tag.output.setValue("_value", (String) values.elementAt(x));
                                tag.output.setValue("_index", "" + (x+1));
                                emitEntry(tag, ctx);
                            }
                        }
                    }

                }
            }

		}
		catch (SkipException skip_e) {
			// Finished, thats fine
		}
		finally {   
			// Clean up and pop the old item
			tag.output.setName((String)null);
            // The node is cleared so that a later enumerate, including a recursive one, does not
            // see values from this run.
            tag.output.clear();
			ctx.popScope();
			ctx.popOutput();
		}

		// Execute last, if necessary
        if (tag.separatorWritten) {
            // The last block runs only if at least one entry was emitted, mirroring the first
            // block in emitEntry.
            tag.executeLast(ctx);
        }
	}


	protected void executeChildren(RenderContext ctx)
		throws RenderException
	{
		// Tags built without a parse tree have no children to run.
		if(this.element == null) {
			return;
		}
		
		KeywordHandler exec = null;
		for (Enumeration e = this.element.getChildren().elements(); e.hasMoreElements(); ) {
			// Each child's handler is cast to KeywordHandler; children with a null handler are
			// skipped.
			exec = (KeywordHandler)((ElementNode)e.nextElement()).handler;

			if(exec != null) {
				exec.execute(ctx);
			}
		}
	}
	
	protected void executeFirst(RenderContext ctx)
		throws RenderException
	{
		if (this.firstChild != null) {
			this.firstChild.execute(ctx);
		}
	}

	protected void executeLast(RenderContext ctx)
		throws RenderException
	{
		if (this.lastChild != null) {
			this.lastChild.execute(ctx); 
		}
	}

	@Override
	public void addChild(ElementNode childElement) {
		// Detaching first and last block children keeps executeChildren and generateCode from
		// running them as ordinary per-entry children.
		if (childElement.handler instanceof FirstBlockNode) {
			this.element.detachChild(childElement);
			this.firstChild = (FirstBlockNode)childElement.handler;
		} 
		else if (childElement.handler instanceof LastBlockNode) {
			this.element.detachChild(childElement);
			this.lastChild = (LastBlockNode)childElement.handler;
		}
	}
	@Override
	public String getName() {
		return this.name;
	}
   
   
	/**
	 * Constructs an EnumTag without a parse tree.
	 */
	public EnumTag(String name, String item, String attr, String ns, String sep, String listSeparator, String range, String list, String recurse, boolean expand)
		throws TagException
	{
		// The element stays null, so there is no source location, and the DynamicContentCompilers are built
		// without an element.
		this.name = name;

		// Only non-null arguments become compiled expressions; the others stay null and behave
		// like missing attributes. None of the constructor's attribute-combination checks are
		// applied here.
		if(item != null) this.item = new DynamicContentCompiler(item, null);
		if(attr != null) this.attr = new DynamicContentCompiler(attr, null);
		if(ns != null) this.namespace = new DynamicContentCompiler(ns, null);
		if(sep != null) this.separator = new DynamicContentCompiler(sep, null);
		if(listSeparator != null) this.listSeparator = new DynamicContentCompiler(listSeparator, null);
		if(range != null) this.range = new DynamicContentCompiler(range, null);
		if(list != null) this.list = new DynamicContentCompiler(list, null);
		if(recurse != null) this.recurse = new DynamicContentCompiler(recurse, null);
		this.expand = expand;
	}


	/**
	 * CodeWriters receive the full generated call; any other CodeVisitor is given only the keyword
	 * name.
	 */
	@Override
	public void writeCode(CodeVisitor writer) throws RenderException {

		// Writers other than CodeWriters only get the keyword name
        if (writer instanceof CodeWriter) 
            generateCode((CodeWriter)writer);
        else
            writer.visitName(getName());
    }


    /**
     * Writes a call to RSBEnumKeyWord.Exec with the tag's arguments followed by the body. Without
     * first, children or last blocks, three null placeholders are written. Otherwise a block is
     * written in which execFirst, execChildren and execLast each appear as a method or, if
     * missing, as a null placeholder in that fixed order. The context argument and the statement
     * end are written last.
     */
    private void generateCode(CodeWriter writer)
		throws RenderException
	{
		if(this.element != null) {
			writer.writeLocation(this.element).newLine();
		}

        writer.write("RSBEnumKeyWord.Exec(");
		writer.writeArguments("RSBEnumKeyWord", getName(), 
			this.item, 
			this.attr, 
			this.namespace,
			this.separator, 
			this.listSeparator, 
			this.range, 
			this.list, 
			this.recurse, 
			Boolean.valueOf(this.expand));

		// A tag built without a parse tree has no children.
		Vector children = (this.element == null) ? new Vector() : this.element.getChildren();
 
		if(this.firstChild == null &&
		   children.size() <= 0 &&
		   this.lastChild == null)
		{
			writer.startLine(1).write("/*#, null, null, null#*/)");
		}
		else
		{
			writer.startLine(1).write("/*@*/) {/*@*/").newLine().indent();

			if(this.firstChild != null) {
				writer.write("/*@*/protected void execFirst/*@*//*#, delegate#*/")
					.write("(RSBIntContext ").write(writer.contextVariable()).write(") throws RSBException {")
					.newLine().indent();
				this.firstChild.writeCode(writer);
				writer.unindent().write("}").newLine();
				writer.endBlock();
			}
			else {
				writer.write("/*#, null#*/");
			}

			if(children.size() > 0) {
				writer.write("/*@*/protected void execChildren/*@*//*#, delegate#*/")
					.write("(RSBIntContext ").write(writer.contextVariable()).write(") throws RSBException {")
					.newLine().indent();

				KeywordHandler exec = null;
				// Each child's handler writes its own code inside execChildren, in document order.
				for(Enumeration e = children.elements(); e.hasMoreElements(); ) {
					exec = (KeywordHandler)((ElementNode)e.nextElement()).handler;

					if(exec != null) {
						exec.writeCode(writer);
					}
				}

				writer.unindent().write("}").newLine();
				writer.endBlock();
			}
			else {
				writer.write("/*#, null#*/");
			}

			if(this.lastChild != null) {
				writer.write("/*@*/protected void execLast/*@*//*#, delegate#*/")
					.write("(RSBIntContext ").write(writer.contextVariable()).write(") throws RSBException {")
					.newLine().indent();
				this.lastChild.writeCode(writer);
				writer.unindent().write("}").newLine();
				writer.endBlock();
			}
			else {
				writer.write("/*#, null#*/");
			}

			writer.unindent().write("/*@*/}/*@*//*#)#*/");
		}

		writer.write(", ");
		writer.writeContext().write(")").endStatement();

	}
}
