/*
 * Represents one script section of a parsed operation definition. It is built from the
 * definition's attributes, and addChild sorts child definitions into exception handlers, info,
 * cache, allow directives, finally, language snippets and nested scripts. At render time execute
 * and executeScript check the directives and the HTTP method, copy the request item into _input,
 * and then either run the remaining children or pass the assembled script text to an executor,
 * with cache and finally wrapped around the run. writeCode emits equivalent Java, C# or script
 * code. A section with no info whose only child definition is another script hands both execution
 * and code generation to that child. addChild fills the fields that execution and code generation
 * read, so it must run first.
 */
package GalviLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScriptElement implements ChildAcceptor, KeywordHandler
{
	/**
	 * Built from the four tag spellings passed here; nameFor gives each section its name and
	 * keywordFor derives related keywords such as "restrict" or "cache" from that name.
	 */
	static final ScriptNames scriptNames = new ScriptNames("script", "rsb:script", "api:script", "arc:script");
	private String name = null;
	private CacheTag cache = null;
	/**
	 * ExceptionHandler objects in the order addChild met them; handleException and
	 * writeProcessException both walk them in that order.
	 */
	private Vector exceptionHandlers = new Vector();
	/**
	 * Maps a parameter name to the concatenated values of every parameter with that name;
	 * appendSnippets looks entries up by script language, so a parameter named after the language
	 * adds code in front of the body.
	 */
	private Hashtable snippets = new Hashtable();
	/**
	 * Starts true and is cleared when executeScript supplies a default or inherited info; while
	 * true, the request or result item is built and copied into _input.
	 */
	private boolean generated = true;
	/**
	 * "*" lets a nested section run whatever the path; any other value must equal path unless the
	 * parent is a connector tag.
	 */
	public String operation = "*";
	private String scriptBody = null;
	/**
	 * Nested ScriptElement handlers, kept in addition to their definitions; used only to collect
	 * child HTTP methods into the info.
	 */
	public Vector children = new Vector();
	public String language = null;
	private OperationDef node;
	private Vector directives = new Vector();
	/**
	 * Comma-separated HTTP methods from the method attribute, lower-cased by the parsing
	 * constructor; null means any method.
	 */
	private String methods = null;
	private OperationInfo info = null;
	private FinallyBlock finallyBlock = null;
	private String path = null;
	private String workingDirectory = null;
	
	
	/**
	 * Only directives whose kind is 0 are kept; any other kind is dropped without error.
	 */
	public void addDirective(AllowDirective directive)
	{
		if (directive.kind == 0)
			this.directives.addElement(directive); 
	}

	
	/**
	 * Takes the same five values that writeConstructor passes to super in generated code. node
	 * stays null, so executeChildren does nothing and a non-null language makes executeScript
	 * throw.
	 */
	public ScriptElement(String name, String methods, String language, String scriptBody, String operation) {
		this.name = name;
		this.methods = methods;
		this.language = language;
		this.scriptBody = scriptBody;
		this.operation = operation;
	}

	
	/**
	 * Parses a definition node. Only the attributes method, lang*, js, python* and operation are
	 * accepted, and any other name throws a ParseException.
	 */
	public ScriptElement(OperationDef operationDef) throws ParseException {
		this.node = operationDef;
		this.name = scriptNames.nameFor(operationDef);
		this.path = this.node.document.filePath;
		// A nested section must sit under a parent that passes ElementUtils.checkParent and whose
		// handler is itself a script.
		if (this.node.getParent() != null) {
			ElementUtils.checkParent(this.node.getParent());
			if (!(this.node.getParent().handler instanceof ScriptElement))
				throw new ParseException(getName(), getName() + 
						" can not be used here.", this.node); 
		} 
		// Examples: method="GET,POST" gives methods "get,post"; js="x()" sets the body and the
		// language "js"; python3="x" sets the body and uses the attribute name "python3" as the
		// language; both lang and language match the startsWith test. The checks are tried in
		// order, so the first one that matches wins.
		Enumeration enumeration = this.node.attributes.elements();
		while (enumeration.hasMoreElements()) {
			ElementAttribute attribute = (ElementAttribute)enumeration.nextElement();
			String attributeName = attribute.getName();
			String attributeValue = attribute.getValue();
			if (attributeName.equalsIgnoreCase("method")) {
				this.methods = attributeValue.toLowerCase();
			} else if (attributeName.startsWith("lang")) {
				this.language = attributeValue;
			} else if (attributeName.equals("js")) {
				this.scriptBody = attributeValue;
				this.language = "js";
			} else if (attributeName.startsWith("python")) {
				this.scriptBody = attributeValue;
				this.language = attributeName;
			} else if (attributeName.equalsIgnoreCase("operation")) {
				this.operation = attributeValue;
			} else {
				throw new ParseException(getName(), "Unknown attribute \"" + attributeName + "\"." , this.node);
			} 
		} 
		if (this.cache != null) {
			int i;
			for (i = 0; i < this.children.size(); i++) {
				ScriptElement child = (ScriptElement)this.children.elementAt(i);
				if (child.cache == null)
					child.cache = this.cache; 
			} 
			if (i > 0)
				this.cache = null; 
		} 
	}

	/**
	 * Has no node or path; only the name is set, from nameFor with an empty argument.
	 */
	public ScriptElement() {
		this.name = scriptNames.nameFor("");
	}

	
	/**
	 * The scope push and the enter call are undone in finally, so the context stays balanced on
	 * failure too. Errors are reported to the context before they are rethrown.
	 */
	@Override
	public void execute(RenderContext context) throws OperationException {
		ScriptElement delegate = this.getSoleChildScript();
		if (delegate != null) {
			delegate.execute(context);
			return;
		} 
		context.pushScope(this.node.scope);
		context.enter(this);
		try {
			executeScript(this, context);
		} catch (OperationException ex) {
			context.reportError(this, ex);
			throw ex;
		} finally {
			context.exit(this);
			context.popScope();
		} 
	}

	
	public static void executeScript(ScriptElement script, RenderContext context) throws OperationException {
		// With no info element, a default info is built and generated is cleared, which skips the
		// request/result item merge below.
		// A section nested in one that has info (a method section of an .rsd) runs the operation
		// that info describes; its request item is already built.
		OperationDef parent = script.node == null ? null : script.node.getParent();
		if (script.info == null && parent != null && parent.handler instanceof ScriptElement && ((ScriptElement) parent.handler).info != null) {
			script.info = ((ScriptElement) parent.handler).info;
			script.generated = false;
		}
		if (script.info == null) {
			script.info = new OperationInfo(script.getName(), RsbUtils.fileNameOf(script.path));
			script.info.useGeneralNotes = true;
			script.generated = false;
		} 
		// An empty title falls back to the script's file name, e.g. "orders.rsd" for
		// ".../orders.rsd".
		if (script.info.title == null || script.info.title.equals(""))
			script.info.title = RsbUtils.fileNameOf(script.path); 
		// The first script seen for a file name registers its info in the operations map; later
		// scripts with the same file name do not replace it.
		if (context.flags.operations.get(RsbUtils.fileNameOf(script.path)) == null) {
			context.flags.operations.put(RsbUtils.fileNameOf(script.path), script.info);
		} 
		// With no directives the script is allowed. Once any directive exists, at least one of
		// them must match the context.
		boolean allowed = true;
		boolean allOptional = true;
		if (script.directives.size() > 0) {
			allowed = false;
		} 
		String deniedMessage = "";
		String extra = "";
		// The loop stops at the first matching directive. deniedMessage ends up holding the value
		// of the last non-matching directive that has a value.
		for (Enumeration directiveEnum = script.directives.elements(); directiveEnum.hasMoreElements(); ) {
			AllowDirective directive = (AllowDirective)directiveEnum.nextElement();
			if (directive.matches(context)) {
				allowed = true;
				break;
			} 
			if (!RsbUtils.isEmpty(directive.getValue()))
				deniedMessage = directive.getValue(); 
			if (!RsbUtils.isEmpty(directive.getExtra()))
				directive.getExtra();
		} 
		// allOptional becomes false as soon as one directive is not optional; with no directives
		// it stays true.
		for (Enumeration directiveEnum = script.directives.elements(); directiveEnum.hasMoreElements();) {
			AllowDirective directive = (AllowDirective)directiveEnum.nextElement();
			if (!directive.optional) {
				allOptional = false;
				break;
			} 
		} 
		HttpResponse httpResponse = RequestHolder.getCurrent();
		// A named, authenticated user gets 403 and a ParseException. Anyone else gets 401 unless
		// the status is already 400 or above and not 401: status 200 becomes 401, while status 500
		// is kept. The response is then committed and an AuthenticationException is thrown. With
		// no response, only a ParseException is thrown.
		if (!allowed) {
			if (httpResponse != null && httpResponse.getResponse() != null) {
				if (httpResponse.getUserName() != null && httpResponse.isAuthenticated()) {
					httpResponse.getResponse().sendError(403, "Forbidden.");
					throw new ParseException(ScriptNames.keywordFor(script.getName(), "restrict"), "User [" + (RsbUtils.isEmpty(httpResponse.getUserName()) ? "No User" : httpResponse.getUserName()) + "] is not allowed to access to this resource. " + deniedMessage, script.node);
				} 
				if (httpResponse.getResponse().getStatus() < 400 || httpResponse.getResponse().getStatus() == 401) {
					httpResponse.getResponse().sendError(401, "Access denied. " + deniedMessage);
				} 
				httpResponse.getResponse().commit();
				throw new AuthenticationException(new ParseException(ScriptNames.keywordFor(script.getName(), "restrict"), "Authentication is required for access to this resource. " + deniedMessage, script.node));
			} 
			throw new ParseException(ScriptNames.keywordFor(script.getName(), "restrict"), "This user is not allowed access to the requested resource." + deniedMessage, script.node);
		} 
		// If a required directive exists and the requested file name matches this script's file
		// name, ignoring case, a 401 is sent and committed; execution does not stop here.
		if (!allOptional) {
			if (httpResponse != null && httpResponse.getRequestInfo() != null) {
				String requestedFile = RsbUtils.fileNameOf(httpResponse.getRequestInfo().getPath()).toLowerCase();
				if (RsbUtils.fileNameOf(script.path.toLowerCase()).equals(requestedFile)) {
					httpResponse.getResponse().sendError(401, "Access denied");
					httpResponse.getResponse().commit();
				} 
			} 
		} 
		
		// The comparison is case-sensitive, so the parsed lower-case methods need a lower-case
		// data:httpmethod. With methods "get,post", "post" goes on, while "put" returns quietly
		// without running anything or reaching finally.
		String httpMethod = context.getData().getValue("data:httpmethod", false);
		if (script.methods != null && httpMethod != null) {
			String[] allowedMethods = StringUtils.split(script.methods, ",", true, false);
			boolean matched = false;
			for (int i = 0; i < allowedMethods.length; i++) {
				if (allowedMethods[i].equals(httpMethod)) {
					matched = true;
				}
			}
			if (!matched)
				return; 
		}

		// Only a blank info method list is filled from children: children with "get" and "post"
		// give "get, post".
		if (StringUtils.isBlank(script.info.getMethods())) {
			String childMethods = "";
			for (int i = 0; i < script.children.size(); i++) {
				ScriptElement child = (ScriptElement)script.children.elementAt(i);
				if (child.methods != null && !child.methods.equals("")) {
					if (!childMethods.equals(""))
						childMethods += ", "; 
					childMethods += child.methods;
				} 
			} 
			script.info.setMethods(childMethods);
		} 
		// A nested section outside a connector tag is skipped when its operation is neither "*"
		// nor equal to its path.
		if (script.node != null && script.node.getParent() != null && !script.node.getParent().getTagName().equals(ScriptNames.keywordFor(script.getName(), "connector")) && !script.operation.equals("*") && !script.path.equals(script.operation))
			return; 
		// Outside info mode the script runs. In info mode the info answers the request instead.
		if (context.flags.mode == null || !context.flags.mode.equals("info")) {
			try {
				// The cache runs first. If it already wrote output, the return still passes
				// through the finally below, so executeFinally runs but closeCache does not.
				if (script.cache != null) {
					script.cache.execute(context);
					if (script.cache.isWritten())
						return;
				} 
				if (script.generated) {
					DataSet item;
					// .rsd and .rsc files take a request item; any other path takes a result item.
					// The info's namespace prefixes are registered on the data set before the item
					// is copied into _input.
					if (script.path != null && (script.path.endsWith(".rsd") || script.path.endsWith(".rsc"))) {
						item = script.info.buildRequestItem(context.getRequestData(), context);
					} else {  
						item = script.info.buildResultItem(context.getRequestData(), context);
					}		
					DataSet input = context.getDataSet("_input");
					DataSet data = context.getData();
					for (int i = 0; i < script.info.namespacePrefixes.size(); i++) {
						data.getNamespaces().put((String)script.info.namespacePrefixes.elementAt(i), (String)script.info.namespaceUris.elementAt(i));
					} 
					// In debug mode _input is emptied first, so nothing from an earlier run stays
					// in it.
					if (RsbUtils.debugEnabled) {
						input.setRoot(null);
						input.clear();
					}
					input.copyFrom(item, false);
				} 

				// A SkipException ends the section quietly. An OperationException goes to the
				// exception handlers and is rethrown if none handles it. Any other exception is
				// wrapped as a "system" OperationException carrying the stack trace text.
				if (script.language == null) {
					try {
						script.executeChildren(context);
					} catch (SkipException ex) {
						
					} catch (OperationException ex) {
						if (!script.handleException(ex, context))
							throw ex; 
					} catch (Exception ex) {
						OperationException wrapped = new OperationException("system", CodedException.stackTraceToString(ex));
						if (!script.handleException(wrapped, context))
							throw wrapped; 
					} 
				} else {
					if (script.node == null)
						throw new OperationException(script.getName(), "Compiled script doesn't support language attribute."); 
					// A language with no dot gets "Execute" appended, e.g. "python3" becomes
					// "python3Execute"; a name containing a dot is used unchanged as the executor.
					String executor = script.language;
					if (script.language.indexOf('.') == -1)
						executor = script.language + "Execute"; 
					// Snippets from enclosing scripts come first, then this script's own. After
					// them comes the body attribute or, without one, the literal text of the
					// PrintTag children.
					StringBuffer buffer = new StringBuffer();
					script.appendSnippets(buffer, script.language);
					Vector childDefs = script.node.getChildren();
					if (script.scriptBody != null && !script.scriptBody.equals("")) {
						buffer.append(script.scriptBody);
					} else {
						for (Enumeration childEnum = childDefs.elements(); childEnum.hasMoreElements(); ) {
							OperationDef childDef = (OperationDef)childEnum.nextElement();
							if (childDef.handler instanceof PrintTag) {
								PrintTag printTag = (PrintTag)childDef.handler;
								printTag.literal = true;
								buffer.append(PrintTag.compileText(printTag, null));
							} 
						} 
					} 

					// The executor receives the code under the script's name, the source file
					// under _rsbfile and the info's first prefix, followed by a copy of the
					// current data.
					DataSet scriptData = new DataSet();
					scriptData.setValue(script.getName(), buffer.toString());
					scriptData.setValue("_rsbfile", context.flags.sourceFile);
					if (script.info != null)
						scriptData.setValue(ScriptNames.keywordFor(script.getName(), "defaultprefix"), script.info.getFirstPrefix()); 
					scriptData.copyFrom(context.getData(), false);
					context.execute(executor, scriptData, null, null, null);
				}
				// On success the cache is closed with a null exception, and on failure with the
				// exception. OperationExceptions pass through unchanged; others are wrapped with
				// their message.
				if (script.cache != null)
					script.cache.closeCache(context, (Exception)null); 
			} catch (Exception ex) {
				if (script.cache != null)
					script.cache.closeCache(context, ex); 
				if (ex instanceof OperationException)
					throw (OperationException)ex; 
				throw new OperationException(script.getName(), ex.getMessage(), ex);
			} finally {
				// The finally block runs after success, after a cache hit and after failure alike.
				script.executeFinally(context);
			} 
			return;
		} else if (script.info == null) {
			String format = context.flags.format;
			if (format == null || (!format.equals("iqy") && !format.equals("wsdl"))) {
				throw new ParseException(script.getName(), "Info is not available for the called operation.", script.node);
			} 
			
			OperationInfo scriptInfo = new OperationInfo(script.getName(), "rsbscript");
			scriptInfo.handleRequest(context);
		} else {
			// Only reached in info mode, where the info describes the operation instead of running
			// it.
			script.info.handleRequest(context);
		} 
		// Reached only after the info path; clearing mode lets later calls run normally.
		context.flags.mode = null;
	}

	
	/**
	 * Runs the handlers still attached to the node, in document order. Handlers, info, cache,
	 * directives, finally and parameters were detached by addChild, while nested scripts run here
	 * like any other child. Children with a null handler are skipped.
	 */
	protected void executeChildren(RenderContext context) throws OperationException {
		if (this.node == null)
			return; 
		for (Enumeration childEnum = this.node.getChildren().elements(); childEnum.hasMoreElements(); ) {
			KeywordHandler child = (KeywordHandler)((OperationDef)childEnum.nextElement()).handler;
			if (child != null)
				child.execute(context); 
		} 
	}

	
	protected void executeFinally(RenderContext context) throws OperationException {
		if (this.finallyBlock != null)
			this.finallyBlock.execute(context); 
	}

	
	/**
	 * Each handler receives the exception and runs. The loop stops at the first one that reports
	 * the exception handled, and returns false when the list is empty or none handles it.
	 */
	protected boolean handleException(OperationException exception, RenderContext context) throws OperationException {
		boolean handled = false;
		for (int i = 0; i < this.exceptionHandlers.size(); i++) {
			ExceptionHandler handler = (ExceptionHandler)this.exceptionHandlers.elementAt(i);
			handler.setException(exception);
			handler.execute(context);
			handled = handler.isHandled();
			if (handled)
				break; 
		} 
		return handled;
	}

	
	/**
	 * Recurses up through the script parents before appending its own snippet, so the outermost
	 * text comes first: grandparent "a", parent "b" and self "c" give "abc".
	 */
	private void appendSnippets(StringBuffer buffer, String snippetLanguage) {
		if (this.node.getParent() != null) {
			OperationDef parent = this.node.getParent();
			if (parent.handler != null && parent.handler instanceof ScriptElement)
				((ScriptElement)parent.handler).appendSnippets(buffer, snippetLanguage); 
		} 
		if (this.snippets.get(snippetLanguage) != null)
			buffer.append((String)this.snippets.get(snippetLanguage)); 
	}

	
	/**
	 * With no cache of its own and exactly one child definition that is a script, the child's
	 * cache is returned, following the chain as deep as it goes.
	 */
	public CacheTag getCache() {
		if (this.node == null)
			return null; 
		Vector childDefs = this.node.getChildren();
		if (this.cache == null && childDefs.size() == 1 && ((OperationDef)childDefs.elementAt(0)).handler instanceof ScriptElement)
			return ((ScriptElement)((OperationDef)childDefs.elementAt(0)).handler).getCache(); 
		return this.cache;
	}

	
	/**
	 * Delegates to a single script child the same way getInfo's sibling getCache does. Otherwise
	 * every call registers each child's methods and node with the info and rebuilds the method
	 * list from the children.
	 */
	public OperationInfo getInfo() {
		if (this.node != null) {
			Vector childDefs = this.node.getChildren();
			if (this.info == null && childDefs.size() == 1 && ((OperationDef)childDefs.elementAt(0)).handler instanceof ScriptElement)
				return ((ScriptElement)((OperationDef)childDefs.elementAt(0)).handler).getInfo(); 
			// No info of its own and no single script child means null.
			if (this.info == null)
				return this.info; 
			String childMethods = "";
			for (int i = 0; i < this.children.size(); i++) {
				ScriptElement child = (ScriptElement)this.children.elementAt(i);
				if (child.methods != null && !child.methods.equals("")) {
					if (!childMethods.equals(""))
						childMethods += ", "; 
					childMethods += child.methods;
					this.info.registerHandler(child.methods, child.node);
				} 
			} 
			this.info.setMethods(childMethods);
		} 
		return this.info;
	}

	
	public String getPath() {
		return this.path;
	}

	
	/**
	 * Handlers, info, cache, allow directives and finally are taken out of the definition's
	 * children that run; nested scripts stay there and go into the children list too. Info,
	 * cache and finally may appear once each, and a repeat is a ParseException. Other node types
	 * are ignored.
	 */
	@Override
	public void addChild(ElementNode operationDef) throws ParseException {
		if (operationDef.handler instanceof ExceptionHandler) {
			this.node.detachChild(operationDef);
			this.exceptionHandlers.addElement(operationDef.handler);
		} else if (operationDef.handler instanceof InfoElement) {
			if (this.info != null)
				throw new ParseException(getName(), ScriptNames.keywordFor(getName(), "info") + " can not be repeated within a " + 
						getName() + " section." , this.node); 
			this.info = ((InfoElement)operationDef.handler).getInfo();
			// An info that names restrictUser or restrictRole adds an allow directive built from
			// them and this file's path, so info restrictions are checked like explicit allow
			// directives.
			if (this.info != null && (!RsbUtils.isEmpty(this.info.restrictUser) || !RsbUtils.isEmpty(this.info.restrictRole)))
				addDirective(new AllowDirective(this.info.restrictUser, this.info.restrictRole, getFilePath())); 
			this.node.detachChild(operationDef);
		} else if (operationDef.handler instanceof ScriptElement) {
			ScriptElement child = (ScriptElement)operationDef.handler;
			this.children.addElement(child);
		} else if (operationDef.handler instanceof CacheTag) {
			if (this.cache != null)
				throw new ParseException(getName(), ScriptNames.keywordFor(getName(), "cache") + " can not be repeated within a " + 
						getName() + " section." , this.node); 
			this.cache = (CacheTag)operationDef.handler;
			this.node.detachChild(operationDef);
		} else if (operationDef.handler instanceof AllowDirective) {
			addDirective((AllowDirective)operationDef.handler);
			this.node.detachChild(operationDef);
		} else if (operationDef.handler instanceof FinallyBlock) {
			if (this.finallyBlock != null)
				throw new ParseException(getName(), ScriptNames.keywordFor(getName(), "finally") + " can not be repeated within a " + 
						getName() + " section." , this.node); 
			this.finallyBlock = (FinallyBlock)operationDef.handler;
			this.node.detachChild(operationDef);
		} else if (operationDef.handler instanceof ParameterElement) {
			this.node.detachChild(operationDef);
			ParameterElement parameter = (ParameterElement)operationDef.handler;
			String snippetKey = parameter.getName();
			if (snippetKey != null) {
				String snippetText = parameter.getValue();
				if (snippetText != null)
					if (this.snippets.containsKey(snippetKey)) {
						this.snippets.put(snippetKey, (String)this.snippets.get(snippetKey) + snippetText);
					} else {
						this.snippets.put(snippetKey, snippetText);
					}  
			} 
		} 
	}

	
	/**
	 * Delegation needs no info and exactly one remaining child definition whose handler is a
	 * script. The count is taken after addChild's detaches, so a section holding a cache and one
	 * nested script still delegates.
	 */
	private ScriptElement getSoleChildScript() {
		Vector childDefs = this.node.getChildren();
		if (this.info == null && childDefs.size() == 1 && ((OperationDef)childDefs.elementAt(0)).handler instanceof ScriptElement) {
			return (ScriptElement)((OperationDef)childDefs.elementAt(0)).handler;
		} 
		return null;
	}

	
	@Override
	public String getName() {
		return this.name;
	}

	
	public void setInfo(OperationInfo info) {
		this.info = info;
	}

	
	public void setCache(CacheTag cache) {
		this.cache = cache;
	}

	
	/**
	 * Picks the output form by writer type, with the first matching check winning; any other
	 * writer just receives the name.
	 */
	@Override
	public void writeCode(CodeVisitor writer)
			throws OperationException {
		if (writer instanceof JavaWriter) {
			writeRootDeclaration((JavaWriter)writer);
		} else if (writer instanceof CSharpWriter) {
			writeCSharpBody((CSharpWriter)writer);
		} else if (writer instanceof ScriptWriter) {
			writeJavaBody((ScriptWriter)writer);
		} else {
			writer.visitName(getName());
		} 
	}

	
	/**
	 * Declares a root keyword object with the same five constructor values. When there are
	 * children, handlers or finally, the exec, processException and execFinally members are
	 * written inline; otherwise the three slots are written as nulls. File, working directory,
	 * info, cache and directives are set before the Exec call so the root runs with them.
	 */
	private void writeRootDeclaration(JavaWriter writer) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeRootDeclaration(writer);
			return;
		} 
		writer.beginClass(getName()).newLine();
		String rootName = writer.declareName("RSBRootKeyWord", new Object[] { getName(), this.methods, this.language, this.scriptBody, this.operation });
		if (this.node.getChildren().size() > 0 || this.exceptionHandlers.size() > 0 || this.finallyBlock != null) {
			writer.startLine(1).write("/*@*/) {/*@*/").newLine().indent();
			writeExecMethod(writer, true);
			writeProcessException(writer, true);
			writeExecFinally(writer, true);
			writer.unindent().write("/*@*/}/*@*//*#)#*/");
		} else {
			writer.startLine(1).write("/*#, null, null, null#*/)");
		} 
		writer.endStatement();
		writer.write(rootName).write(".setFileBeingParsed(getFileBeingParsed())").endStatement();
		writer.write(rootName).write(".setWorkingDirectory(getWorkingDirectory())").endStatement();
		if (getInfo() != null)
			writeInfoSetup(writer, rootName); 
		if (this.cache != null)
			writeCacheSetup(writer, rootName); 
		if (this.directives.size() > 0)
			writeDirectives(writer, rootName); 
		writer.writeFormatted("RSBRootKeyWord.Exec({0}, {1})", new String[] { rootName, writer.getContextName() }).endStatement();
	}

	
	/**
	 * With methods "get,post" the body is wrapped in a test that compares Request.HttpMethod with
	 * "GET" or "POST", ignoring case. With blank methods it is written unwrapped.
	 */
	private void writeCSharpBody(CSharpWriter writer)
			throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeCSharpBody(writer);
			return;
		} 
		if (!StringUtils.isBlank(this.methods)) {
			String[] methodNames = this.methods.split(",");
			if (methodNames != null && methodNames.length > 0) {
				writer.write("if (");
				for (int i = 0; i < methodNames.length; i++) {
					if (i > 0)
						writer.newLine().write(" || "); 
					writer.write("Request.HttpMethod.Equals(\"" + methodNames[i].toUpperCase() + "\", StringComparison.InvariantCultureIgnoreCase)");
				} 
				writer.write(") {").newLine().indent();
			} 
		} 
		writeCSharpExecBody(writer, true);
		if (!StringUtils.isBlank(this.methods))
			writer.unindent().write("}").newLine(); 
	}

	
	/**
	 * Same as the C# form, but tests request.getMethod() with equalsIgnoreCase.
	 */
	private void writeJavaBody(ScriptWriter writer) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeJavaBody(writer);
			return;
		} 
		if (!StringUtils.isBlank(this.methods)) {
			String[] methodNames = this.methods.split(",");
			if (methodNames != null && methodNames.length > 0) {
				writer.write("if (");
				for (int i = 0; i < methodNames.length; i++) {
					if (i > 0)
						writer.newLine().write(" || "); 
					writer.write("request.getMethod().equalsIgnoreCase(\"" + methodNames[i].toUpperCase() + "\")");
				} 
				writer.write(") {").newLine().indent();
			} 
		} 
		writeJavaExecBody(writer, true);
		if (!StringUtils.isBlank(this.methods))
			writer.unindent().write("}").newLine(); 
	}

	
	/**
	 * Emits a no-argument constructor that passes the five values to super and then applies info,
	 * cache and directive setup to this.
	 */
	public void writeConstructor(JavaWriter writer, String className) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeConstructor(writer, className);
			return;
		} 
		writer.writeFormatted("public /*@*/{0}/*@*//*#{0}#*/() throws RSBException ", new String[] { className }).write("{").newLine().indent();
		writer.beginCall("super", getName(), this.methods, this.language, this.scriptBody, this.operation).endStatement();
		if (getInfo() != null)
			writeInfoSetup(writer, "this"); 
		if (this.cache != null)
			writeCacheSetup(writer, "this"); 
		if (this.directives.size() > 0)
			writeDirectives(writer, "this"); 
		writer.unindent().write("}").newLine().newLine();
	}

	
	public void writeCSharpBlock(CSharpWriter writer, String tableName) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeCSharpBlock(writer, tableName);
			return;
		} 
		writeCSharpTableInfo(writer, tableName);
	}

	
	public void writeJavaBlock(ScriptWriter writer, String tableName) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeJavaBlock(writer, tableName);
			return;
		} 
		writeJavaTableInfo(writer, tableName);
	}

	
	/**
	 * Inline output writes the exec member into the root declaration, and with no children only a
	 * null slot. The non-inline form also emits the referer and frame-option code before the
	 * children's code.
	 */
	public void writeExecMethod(JavaWriter writer, boolean inline) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeExecMethod(writer, inline);
			return;
		} 
		Vector childDefs = this.node.getChildren();
		if (childDefs.size() > 0) {
			if (inline) {
				writer.write("/*#, delegate#*//*@*/");
			} else {
				writer.write("/*#override#*/").newLine();
			} 
			writer.write("protected void exec");
			if (inline) {
				writer.write("/*@*/");
				writer.contextVariable();
			} 
			writer.write("(RSBIntContext ");
			writer.writeContext().write(") throws RSBException {").newLine().indent();
			if (!inline) {
				// The referer check is emitted unless the PreventCSRF compile option is false. It
				// only acts for the outermost executing script, and it sets status 403 when the
				// referer is empty or does not contain "://" plus the host header.
				String preventCsrf = (this.info != null) ? this.info.getCompileOptionOr("PreventCSRF", "true") : "true";
				if (preventCsrf.equalsIgnoreCase("true")) {
					writer.write(
							"RSBHttpContext context = WebHttpContext.current();\n" +
							"    if (context != null && ctx.eitem.executingScript.size() <= 1) {\n" +
							"      RSBHttpRequest request = context.getRequest();\n" +
							"      if (request != null) {\n" +
							"        String referer = request.getHeaderValue(\"referer\");\n" +
							"        String host = request.getHeaderValue(\"host\");\n" +
							"        if (CRSBUtils.isNullOrEmpty(referer) || !referer.contains(\"://\" + (host == null ? \"\" : host))) {\n" +
							"          RSBHttpResponse response = context.getResponse();\n" +
							"          if (response != null) {\n" +
							"            response.setStatusCode(403);\n" +
							"          }\n" +
							"          return;\n" +
							"        }\n" +
							"      }\n" +
							"    }");
					writer.newLine();
				} 
				// The header defaults to SAMEORIGIN. An empty value or "Any" in the info
				// suppresses it, but without info the header is always written.
				String frameOptions = (this.info != null) ? this.info.getCompileOptionOr("X-Frame-Options", "SAMEORIGIN") : "SAMEORIGIN";
				if (this.info == null || (!RsbUtils.isEmpty(frameOptions) && !frameOptions.equalsIgnoreCase("Any"))) {
					writer.write(
							"RSBHttpContext context2 = WebHttpContext.current();\n" +
							"    if (context2 != null && ctx.eitem.executingScript.size() <= 1) {\n" +
							"      RSBHttpResponse response = context2.getResponse();\n" +
							"      response.appendHeader(\"X-Frame-Options\", \"" + frameOptions + "\");\n" +
							"    }");
					writer.newLine();
				} 
			} 
			for (Enumeration childEnum = childDefs.elements(); childEnum.hasMoreElements(); ) {
				KeywordHandler child = (KeywordHandler)((OperationDef)childEnum.nextElement()).handler;
				if (child != null)
					child.writeCode(writer); 
			} 
			writer.unindent().write("}").newLine().newLine();
			if (inline) {
				writer.endBlock();
			}
		} else if (inline) {
			writer.write("/*#, null#*/");
		} 
	}

	
	/**
	 * Non-inline output wraps the children's code in an Execute call keyed by the script's file
	 * name with a delegate taking the context variable.
	 */
	public void writeCSharpExecBody(CSharpWriter writer, boolean inline) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeCSharpExecBody(writer, inline);
			return;
		} 
		if (!inline) {
			writer.write(writer.getContextName()).write(".Execute(\"" + RsbUtils.fileNameOf(this.path) + "\", delegate(RSBContext ").write(writer.contextVariable()).write(") {").newLine().indent();
		} 
		for (Enumeration childEnum = this.node.getChildren().elements(); childEnum.hasMoreElements(); ) {
			KeywordHandler child = (KeywordHandler)((OperationDef)childEnum.nextElement()).handler;
			if (child != null)
				child.writeCode(writer); 
		} 
		if (!inline) {
			writer.endBlock();
			writer.unindent().write("})").endStatement();
		} 
	}

	
	/**
	 * Non-inline output wraps the children in an execute call with an anonymous RSBCallback whose
	 * callback method holds their code; two closing braces are needed, one for each level.
	 */
	public void writeJavaExecBody(ScriptWriter writer, boolean inline) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeJavaExecBody(writer, inline);
			return;
		} 
		if (!inline) {
			writer.write(writer.getContextName()).write(".execute(\"" + RsbUtils.fileNameOf(this.path) + "\", new RSBCallback() {").newLine().indent();
			writer.write("public void callback(RSBContext ").write(writer.contextVariable()).write(") throws Exception {").newLine().indent();
		} 
		for (Enumeration childEnum = this.node.getChildren().elements(); childEnum.hasMoreElements(); ) {
			KeywordHandler child = (KeywordHandler)((OperationDef)childEnum.nextElement()).handler;
			if (child != null)
				child.writeCode(writer); 
		} 
		if (!inline) {
			writer.endBlock();
			writer.unindent().write("}").newLine();
			writer.unindent().write("})").endStatement();
		} 
	}

	
	/**
	 * The type comes from the table name's extension: "orders.rsd" gives table "orders" and type
	 * rsd, "orders" keeps the default rsd, and "orders." drops the dot and stays rsd. rsb maps to
	 * SetSpInfo, and any other extension throws.
	 */
	private void writeCSharpTableInfo(CSharpWriter writer, String tableName) throws OperationException {
		if (getInfo() != null) {
			String type = "rsd";
			int dot = tableName.lastIndexOf('.');
			if (dot > -1) {
				if (tableName.length() > dot + 1)
					type = tableName.substring(dot + 1); 
				tableName = tableName.substring(0, dot);
			} 
			if (RsbUtils.matchesText(type, "rsd")) {
				writer.write(writer.getContextName()).write(".SetTableInfo(\"").write(tableName).write("\", \"").write(this.info.title).write("\", \"").write(this.info.connection).write("\", \"").write(this.info.methods)
						.write("\", \"").write(this.info.restrictUser).write("\", \"").write(this.info.restrictRole).write("\", \"").write(this.info.description).write("\")")
						.endStatement();
			} else if (RsbUtils.matchesText(type, "rsb")) {
				writer.write(writer.getContextName()).write(".SetSpInfo(\"").write(tableName).write("\", \"").write(this.info.title).write("\", \"").write(this.info.connection).write("\", \"").write(this.info.methods)
						.write("\", \"").write(this.info.restrictUser).write("\", \"").write(this.info.restrictRole).write("\", \"").write(this.info.description).write("\")")
						.endStatement();
			} else {
				throw new OperationException("compileInfo", "Unsupported type [" + type + "].");
			} 
			// Entries with an empty name are skipped. The display name falls back to the name, and
			// the precision falls back to 0 when it does not parse.
			for (int i = 0; i < this.info.attrs.size(); i++) {
				AttrInfo attr = (AttrInfo)this.info.attrs.get(i);
				if (attr != null && !RsbUtils.isEmpty(attr.name)) {
					writer.write(writer.getContextName()).write(".SetColumnInfo(\"").write(tableName).write("\", \"").write(attr.name)
							.write("\", \"").write(RsbUtils.isEmpty(attr.displayName) ? attr.name : attr.displayName).write("\", ");
					writer.write(("" + attr.dataType).toLowerCase()).write(", \"").write(attr.columnSize)
							.write("\", ").write("" + StringUtils.parseIntOr(attr.precision, 0)).write(", ").write(("" + attr.nullable).toLowerCase()).write(", \"")
							.write(attr.defaultValue).write("\")").endStatement();
				} 
			} 
			for (int i = 0; i < this.info.inputs.size(); i++) {
				AttrInfo attr = (AttrInfo)this.info.inputs.get(i);
				if (attr != null && !RsbUtils.isEmpty(attr.name))
					writer.write(writer.getContextName()).write(".SetInputInfo(\"").write(tableName).write("\", \"").write(attr.name)
							.write("\", \"").write(attr.columnSize).write("\", \"").write(attr.defaultValue).write("\")").endStatement(); 
			} 
			for (int i = 0; i < this.info.outputs.size(); i++) {
				AttrInfo attr = (AttrInfo)this.info.outputs.get(i);
				if (attr != null && !RsbUtils.isEmpty(attr.name))
					writer.write(writer.getContextName()).write(".SetOutputInfo(\"").write(tableName).write("\", \"").write(attr.name)
							.write("\", \"").write(attr.columnSize).write("\", \"").write(attr.defaultValue).write("\")").endStatement(); 
			} 
		} 
	}

	
	/**
	 * Same table, column, input and output emission as the C# form, with lower-case method names
	 * for the Java context.
	 */
	private void writeJavaTableInfo(ScriptWriter writer, String tableName) throws OperationException {
		if (getInfo() != null) {
			String type = "rsd";
			int dot = tableName.lastIndexOf('.');
			if (dot > -1) {
				if (tableName.length() > dot + 1)
					type = tableName.substring(dot + 1); 
				tableName = tableName.substring(0, dot);
			} 
			if (RsbUtils.matchesText(type, "rsd")) {
				writer.write(writer.getContextName()).write(".setTableInfo(\"").write(tableName).write("\", \"").write(this.info.title).write("\", \"").write(this.info.connection).write("\", \"").write(this.info.methods)
						.write("\", \"").write(this.info.restrictUser).write("\", \"").write(this.info.restrictRole).write("\", \"").write(this.info.description).write("\")")
						.endStatement();
			} else if (RsbUtils.matchesText(type, "rsb")) {
				writer.write(writer.getContextName()).write(".setSpInfo(\"").write(tableName).write("\", \"").write(this.info.title).write("\", \"").write(this.info.connection).write("\", \"").write(this.info.methods)
						.write("\", \"").write(this.info.restrictUser).write("\", \"").write(this.info.restrictRole).write("\", \"").write(this.info.description).write("\")")
						.endStatement();
			} else {
				throw new OperationException("compileInfo", "Unsupported type [" + type + "].");
			} 
			
			for (int i = 0; i < this.info.attrs.size(); i++) {
				AttrInfo attr = (AttrInfo)this.info.attrs.get(i);
				if (attr != null && !RsbUtils.isEmpty(attr.name)) {
					writer.write(writer.getContextName()).write(".setColumnInfo(\"").write(tableName).write("\", \"").write(attr.name)
							.write("\", \"").write(RsbUtils.isEmpty(attr.displayName) ? attr.name : attr.displayName).write("\", ");
					writer.write(("" + attr.dataType).toLowerCase()).write(", \"").write(attr.columnSize)
							.write("\", ").write("" + StringUtils.parseIntOr(attr.precision, 0)).write(", ").write(("" + attr.nullable).toLowerCase()).write(", \"")
							.write(attr.defaultValue).write("\")").endStatement();
				} 
			} 
			for (int i = 0; i < this.info.inputs.size(); i++) {
				AttrInfo attr = (AttrInfo)this.info.inputs.get(i);
				if (attr != null && !RsbUtils.isEmpty(attr.name))
					writer.write(writer.getContextName()).write(".setInputInfo(\"").write(tableName).write("\", \"").write(attr.name)
							.write("\", \"").write(attr.columnSize).write("\", \"").write(attr.defaultValue).write("\")").endStatement(); 
			} 
			for (int i = 0; i < this.info.outputs.size(); i++) {
				AttrInfo attr = (AttrInfo)this.info.outputs.get(i);
				if (attr != null && !RsbUtils.isEmpty(attr.name))
					writer.write(writer.getContextName()).write(".setOutputInfo(\"").write(tableName).write("\", \"").write(attr.name)
							.write("\", \"").write(attr.columnSize).write("\", \"").write(attr.defaultValue).write("\")").endStatement(); 
			} 
		} 
	}

	
	/**
	 * The cache renders its own code through evaluate, and the result is assigned to the target.
	 */
	private void writeCacheSetup(JavaWriter writer, String target) throws OperationException {
		if (this.cache != null) {
			writer.writeFormatted("{0}.setCache({1})", 
					new String[] { target, this.cache.evaluate(writer) }).endStatement();
		} 
	}

	
	/**
	 * Each kept directive is emitted through its own toCode, in the order it was added.
	 */
	private void writeDirectives(JavaWriter writer, String target) throws OperationException {
		for (Enumeration directiveEnum = this.directives.elements(); directiveEnum.hasMoreElements(); ) {
			AllowDirective directive = (AllowDirective)directiveEnum.nextElement();
			writer.writeFormatted("{0}.addAllowDirective({1})", 
					new String[] { target, directive.toCode(writer) }).endStatement();
		} 
	}

	
	/**
	 * The info object is declared, its declaration is closed, and it is filled from the serialized
	 * info document and method list before being attached to the target.
	 */
	private void writeInfoSetup(JavaWriter writer, String target) throws OperationException {
		if (getInfo() != null) {
			String infoName = writer.declareName("RSBInfoImpl", new Object[] { this.info.getItemName(), this.info.getOperationName() });
			writer.write(")").endStatement();
			writer.write(infoName).write(".setDefaultValidate(true)").endStatement();
			writer.write(infoName).write(".deserializeFromString(").writeQuoted(this.info.buildInfoDocument()).write(")").endStatement();
			writer.write(infoName).write(".setMethods(").writeQuoted(this.info.getMethods()).write(")").endStatement();
			writer.writeFormatted("{0}.setInfo({1})", new String[] { target, infoName }).endStatement();
		} 
	}


	/**
	 * Emits an execFinally member only when a finally block exists; inline output with none writes
	 * a null slot.
	 */
	public void writeExecFinally(JavaWriter writer, boolean inline) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeExecFinally(writer, inline);
			return;
		} 
		if (this.finallyBlock != null) {
			if (inline) {
				writer.write("/*#, delegate#*//*@*/");
			} else {
				writer.write("/*#override#*/").newLine();
			} 
			writer.write("protected void execFinally");
			if (inline) {
				writer.write("/*@*/");
				writer.contextVariable();
			} 
			writer.write("(RSBIntContext ");
			writer.writeContext().write(") throws RSBException {").newLine().indent();
			this.finallyBlock.writeCode(writer);
			writer.unindent().write("}").newLine().newLine();
			if (inline) {
				writer.endBlock();
			}
		} else if (inline) {
			writer.write("/*#, null#*/");
		} 
	}

	
	/**
	 * The generated method starts caughtEx at false, writes each handler's code in order between
	 * the conditional markers and returns caughtEx. Both variables are released afterwards so
	 * their names can be reused.
	 */
	public void writeProcessException(JavaWriter writer, boolean inline) throws OperationException {
		ScriptElement delegate = getSoleChildScript();
		if (delegate != null) {
			delegate.writeProcessException(writer, inline);
			return;
		} 
		if (this.exceptionHandlers.size() > 0) {
			if (inline) {
				writer.write("/*#, delegate#*//*@*/");
			} else {
				writer.write("/*#override#*/").newLine();
			} 
			writer.write("protected boolean processException");
			if (inline) {
				writer.write("/*@*/");
				writer.contextVariable();
			} 
			writer.write("(RSBException " + writer.newVariable("exr") + ", RSBIntContext ");
			writer.writeContext().write(") throws RSBException {").newLine().indent();
			writer.write("boolean ").write(writer.newVariable("caughtEx")).write(" = false").endStatement();
			writer.write("/*##if !OFFICE365#*/").newLine();
			for (int i = 0; i < this.exceptionHandlers.size(); i++) {
				ExceptionHandler handler = (ExceptionHandler)this.exceptionHandlers.elementAt(i);
				handler.writeCode(writer);
			} 
			writer.write("/*##endif#*/").newLine();
			writer.write("return ").write(writer.variable("caughtEx")).endStatement();
			writer.unindent().write("}").newLine().newLine();
			writer.releaseVariable("caughtEx");
			writer.releaseVariable("exr");
			if (inline) {
				writer.endBlock();
			}
		} else if (inline) {
			writer.write("/*#, null#*/");
		} 
	}

	
	public String getWorkingDirectory() {
		return this.workingDirectory;
	}

	
	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	
	public String getFilePath() {
		return this.path;
	}

	
	/**
	 * The new path is also pushed to the cache as its source and to every directive, so messages
	 * and checks that use the path stay in step.
	 */
	public void setPath(String path) {
		this.path = path;
		if (this.cache != null)
			this.cache.setSource(path); 
		if (this.directives != null)
			for (int i = 0; i < this.directives.size(); i++) {
				((AllowDirective)this.directives.get(i)).setPath(path);
			}  
	}
}
