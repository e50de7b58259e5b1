package GalviLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  The &lt;rsb:push&gt; statement.
 */

public class PushNode implements KeywordHandler {

	private String name = null;
  private ElementNode element;     	/* handle to the statement in the model tree	*/

  // the following are attributes in RSB (runtime) format.
  private DynamicContentCompiler itemAttr;          // item value to be retrieved
  private DynamicContentCompiler titleAttr;         // title to add
  private DynamicContentCompiler descriptionAttr;   // description/ bodytext to add
  private DynamicContentCompiler metaAttr;          // meta info node
  private DynamicContentCompiler encodingAttr;      // encoding: cdata or default

  // work variables
  private DataNode node;                // the prepared node, to send

  /**
   * Any of these four spellings, matched against the element, selects this statement; the matched
   * spelling becomes the name used in error messages.
   */
  static final ScriptNames pushKeywords = new ScriptNames ("push", "rsb:push", "api:push", "arc:push");

	/**************************************************************************************************************
	 *  Constructor - receives and stores the parameters
	 */
  public PushNode(ElementNode e)
     throws TagException
  {
    element = e;
    name = pushKeywords.nameFor(element);

    // read the statement's attributes; unknown ones are rejected
    for (Enumeration i = element.attributes.elements(); i.hasMoreElements();) {
      ElementAttribute a = (ElementAttribute) i.nextElement();
      String aName = a.getName();
      String aValue = a.getValue();

      // Names are compared ignoring case, and desc, meta and encod match as prefixes, so
      // "description", "metadata" and "encoding" are accepted too. A repeated attribute replaces
      // the earlier one. Any other name aborts compilation.
      if (aName.equalsIgnoreCase("item"))                 /** config attribute:item */
         itemAttr = new DynamicContentCompiler(aValue, element);
      else if (aName.equalsIgnoreCase("title"))           /** config attribute:title */
         titleAttr = new DynamicContentCompiler(aValue, element);
      else if (aName.toLowerCase().startsWith("desc"))     /** config attribute: desc */
         descriptionAttr = new DynamicContentCompiler(aValue, element);
      else if (aName.toLowerCase().startsWith("meta"))     /** config attribute: meta */
         metaAttr = new DynamicContentCompiler(aValue, element);
      else if (aName.toLowerCase().startsWith("encod"))    /** config attribute: encod */
         encodingAttr = new DynamicContentCompiler(aValue, element);

      else
        throw new TagException(getName(), "Unknown attribute " + aName + ".", element);
    }
  }


	/**************************************************************************************************************
   * execute: handles start/end trace and error management
	 */
  @Override
  public void execute(RenderContext context)
     throws RenderException
  {
    // The executable is pushed after the trace starts and popped in finally, so the stack stays
    // balanced even when rendering throws. Errors are traced here and then rethrown unchanged.
    context.setLocation(element.location);  // statement start
    context.enter(this);                              // push the executables stack

    try
    {
      render(this, context);
    }
		catch(RenderException error)
    {
      context.reportError(this, error);
      throw error;
    }
    finally
    {
      context.exit(this);
    }
  }


	/**************************************************************************************************************
   * render: the standard render phase of the statement
	 */
  public static void render(PushNode n, RenderContext context) throws RenderException {

    String description = null;          // the raw RSS grist
    String title = null;
    Vector oldDescription = null;       // backup raw RSS data
    Vector oldTitle = null;             //

    // CDATA is used only when encoding evaluates to "cdata", in any case. Every other value keeps
    // the default.
    boolean cdata = false;
    DataNode meta = null;

    // preparation: ------------------------------------------------------------
    if((n.encodingAttr != null) && n.encodingAttr.evaluate(context).toLowerCase().equals("cdata"))
      cdata = true;

    // fetch the source node to modify:
    if (n.itemAttr != null) {

      // An item that cannot be found is an error. The item expression is evaluated a second time
      // to build the message.
      n.node = context.findItem(n.itemAttr.evaluate(context));
      if (n.node == null) {   // unknown item
        throw new TagException(n.getName(), "No such item " +
            n.itemAttr.evaluate(context), n.element);
      }

      // work on a copy of the node so that it can be modified
      if (context.options.copyItems && !FeatureFlags.isEnabled(40) && !FeatureFlags.isEnabled(41)) {
        // The copy is made only when copyItems is on and neither flag 40 nor 41 is set. After
        // copying, all attributes of the found node are removed, and the rest of this method works
        // on the copy.
        DataNode nodeCopy = DataNode.copy(n.node, true);
        n.node.remove("*"); // clear up the original node
        n.node = nodeCopy;
      }
    }
    else {
      // With no item attribute, the current item is edited in place. The finally block below
      // restores its title and description.
      n.node = context.getCurrentItem();
    }


    // aspects (skipped when flag 8 is set): ----------------------------------
    if (!context.hasFlag(8)) {
      // title and description:

      if (n.titleAttr != null)
        title = n.titleAttr.evaluate(context);

      // With no desc attribute, the children's output becomes the description. It is captured in a
      // buffer and still forwarded to the previous stream when there is one, so the page output is
      // kept.
      if (n.descriptionAttr == null) {
        // capture the children's output as the description
        OutputStream oldOut = null;
        try {
          ByteArrayOutputStream newOut = new ByteArrayOutputStream();

          // The old stream is saved before the swap, and finally puts it back even if a child
          // throws.
          oldOut = context.getOutputStream();
          context.setOutputStream(newOut);

          n.runChildren(context);

          byte[] output = newOut.toByteArray();

          // No output leaves description null, so rss:description is not overwritten.
          if(output.length > 0) {
            if(oldOut != null)
              oldOut.write(output);
            description = ByteUtils.toText(output);
          }
        }
        catch(IOException e) {
          throw new TagException(n.getName(), "Unable to write to the template stream.", n.element);
        }
        finally {
          context.setOutputStream(oldOut);
          // An empty text counts as no description.
          if((description!= null) && (description.equals("")))
            description = null;
        }

       }

      else {
        description = n.descriptionAttr.evaluate(context);
      }

      // The previous values are saved before being overwritten and are put back after pushItem.
      // When no value existed before, the saved value may be null.
      if (description != null) {
        oldDescription = n.node.getValues("rss:description", false);
        n.node.setValue("rss:description", description);
      }
      if (title != null) {
        oldTitle = n.node.getValues("rss:title", false);
        n.node.setValue("rss:title", title);
      }

    }


    // This marker is set even when flag 8 skips title and description. The finally block below
    // does not reset it.
    if (cdata)
      n.node.setValue("_cdata_description", "true");

    // meta:
    if (n.metaAttr != null) {    // there's a meta attribute
      // An unknown meta item is not an error, unlike item. In that case meta stays null and no
      // meta is pushed.
      meta = context.findItem ( n.metaAttr.evaluate(context) );
    }

    // processing --------------------------------------------------------------
    if (meta != null)     // push the stack if there is a Meta in hands
      context.pushMeta (meta);

    // Because the push is inside try, the values are restored and the meta pop happens even if
    // pushItem throws.
    try {
      context.pushItem(n.node);
    }
    finally {
      // restore the old values of the node
      if (!context.hasFlag(8)) {
        // The same conditions as when setting are used, so only the values changed above are
        // restored.
        if (description != null)
          n.node.setValues("rss:description", oldDescription);
        if (title != null)
          n.node.setValues("rss:title", oldTitle);
      }
      if (meta != null)     // pop the meta stack
        context.popMeta();
      }
  }


/// *************************************************************************************************
/*              Statement components for printing functions                                     */
/**************************************************************************************************/

	/**************************************************************************************************************
		*  runChildren: executes all child statements in order.
		**************************************************************************************************************/
	protected void runChildren(RenderContext context) throws RenderException {

		// When element is null, as after the alternate constructor, there are no children to run.
		if(element == null) return;

		Vector kids = element.getChildren();

		for (int i=0; i < kids.size(); i++) {
		  ElementNode sele = (ElementNode) kids.get(i);
		  KeywordHandler stat = (KeywordHandler) sele.handler;
			if (stat != null)
        stat.execute(context);
		}
	}



/// *************************************************************************************************
/*              Statement components for compilation functions                                    */
/**************************************************************************************************/

/**
 *  getName: returns the name of the operation this node represents.
 */
@Override
public String getName() {
 return name;
}


/*****************************************************************************************************************
    *  Alternate constructor - creates the statement from plain attribute values
		*/

public PushNode (String name, String item, String title, String desc, String meta, String encoding)
 	throws TagException {

	// element stays null here, and the attributes are compiled without an element for context.
	this.name = name;
  if (item != null)
    itemAttr = new DynamicContentCompiler(item, null);
  if (title != null)
   titleAttr = new DynamicContentCompiler(title, null);
  if (desc != null)
   descriptionAttr = new DynamicContentCompiler(desc, null);
  if (meta != null)
   metaAttr = new DynamicContentCompiler(meta, null);
  if (encoding != null)
   encodingAttr = new DynamicContentCompiler(encoding, null);

}


/*****************************************************************************************************************
    *  emit: Emits the code to target language (Visitor design)
		*/
	@Override
	public void writeCode ( CodeVisitor visitor ) throws RenderException {

		// Only a CodeWriter gets the full Java call. Any other visitor sees just the statement
		// name.
		if (visitor instanceof CodeWriter)
			emitPush((CodeWriter)visitor);
		else
			visitor.visitName(getName());

	}


/*****************************************************************************************************************
		*  emit: Java Code
		*/

	private void emitPush ( CodeWriter source ) throws RenderException {

		if (element != null)
      source.writeLocation(element).newLine();

    // The call is emitted as RSBPushKeyWord.Exec(arguments, then a children block or null, then
    // the end).
    source.write("RSBPushKeyWord.Exec(");
    source.writeArguments("RSBPushKeyWord", getName(), itemAttr, titleAttr, descriptionAttr, metaAttr, encodingAttr);

		// Built by the alternate constructor, the statement has no children.
		Vector kids = (element == null) ? new Vector() : element.getChildren();

    // With children, an execChildren method is emitted, and each child emits its own code into
    // that body in document order.
    if (kids.size() > 0) {
  		source.startLine(1).write("/*@*/) {/*@*/").newLine().indent();
      source.write("/*@*/protected void execChildren/*@*//*#, delegate#*/(RSBIntContext ").write(source.contextVariable()).write(") throws RSBException {").newLine().indent();

  		for(Enumeration e = kids.elements(); e.hasMoreElements();) {
  			ElementNode sele = (ElementNode) e.nextElement();
  		  KeywordHandler stat = (KeywordHandler) sele.handler;
  			if (stat != null)
          stat.writeCode(source);
  		}

      source.unindent().write("}").newLine();
      source.endBlock();
      source.unindent().write("/*@*/}/*@*//*#)#*/");
    }
    else {
      // no children
      source.startLine(1).write("/*#, null#*/)");
    }

    source.write(", ");

    source.writeContext().write(")").endStatement();

	}


}
