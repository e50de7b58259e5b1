/*
 * Renders a template for a render tag. The constructor compiles each attribute into an expression,
 * and execute evaluates them against the caller's context to load the template from inline text, a
 * compiled file or a script item. The template runs in a child context that shares the caller's
 * flags, runtime and global items, and reads linked items through _input. Its output goes to the
 * caller's stream, to a file, or to a memory buffer whose text is copied back or stored in an
 * item. Catch and finally children collected by addChild run around the template.
 */
package GalviLin;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class RenderTag implements ChildAcceptor, RowSink, KeywordHandler {

    /**
     * The constructor takes the tag's name from this set of four names, and getName returns it for
     * every error message.
     */
    static final ScriptNames renderNames = new ScriptNames("render", "rsb:render", "api:render", "arc:render");
    private String tagName = null;
    private ElementNode tag;
    private DynamicContentCompiler templateExpr = null;
    private DynamicContentCompiler templateDataExpr = null;
    private DynamicContentCompiler inputExpr;
    private DynamicContentCompiler outputExpr;
    private DynamicContentCompiler toExpr;
    private DynamicContentCompiler saveAsExpr = null;
    /**
     * At most one, enforced by addChild; renderTemplate runs it after the template whether the run
     * succeeded or failed.
     */
    FinallyBlock finallyBlock = null;
    /**
     * Catch handlers in the order addChild received them, which is the order handleCatches tries
     * them.
     */
    private Vector catchBlocks = new Vector();
    /**
     * Set by addChild when a child is neither a catch nor a finally block.
     */
    private String parseError = null;
    /**
     * Holds an error across the finally block in renderTemplate; it is cleared just before being
     * rethrown.
     */
    private RenderException pendingError = null;
    /**
     * Receives the query parameters of the template path and is the first item linked into the
     * child's _input data set.
     */
    private DataNode inputItem = new DataNode("rsb:render input item");
    private String onErrorMode = null;
    private String baseDirectory = null;
    /**
     * When false, the folder of the resolved template becomes the base path used to load it.
     */
    private boolean runLocal = true;


    /**
     * Each attribute is matched by name, ignoring case, and compiled against this tag; an
     * unrecognized name raises TagException at once.
     */
    public RenderTag(ElementNode tag)
            throws TagException {
        this.tag = tag;
        this.tagName = renderNames.nameFor(tag);
        // The document's working directory is the default base for relative template and saveas
        // paths.
        this.baseDirectory = this.tag.document.workingDirectory;
        catchBlocks = new Vector();
        Enumeration keywordParameters = tag.attributes.elements();
        while (keywordParameters.hasMoreElements()) {
            ElementAttribute param = (ElementAttribute) keywordParameters.nextElement();
            String pName = param.getName();
            String pValue = param.getValue();

            // Has to be tested before the generic "template" prefix below, which would also match
            // "templatedata".
            if (pName.equalsIgnoreCase("templatedata")) {
                this.templateDataExpr = new DynamicContentCompiler(pValue, this.tag);
            } else if (pName.equalsIgnoreCase("in") || pName.equalsIgnoreCase("input")) {
                this.inputExpr = new DynamicContentCompiler(pValue, this.tag);
            } else if (pName.equalsIgnoreCase("out") || pName.equalsIgnoreCase("output")) {
                this.outputExpr = new DynamicContentCompiler(pValue, this.tag);
            } else if (pName.equalsIgnoreCase("to")) {
                this.toExpr = new DynamicContentCompiler(pValue, this.tag);
            } else if (pName.equalsIgnoreCase("saveas")) {
                this.saveAsExpr = new DynamicContentCompiler(pValue, this.tag);
            } else if (pName.toLowerCase().startsWith("runlocal")) {
                // Only "true" or "1", in any case, enable it; any other value such as "yes" turns
                // local running off, while leaving the attribute out keeps the default of true.
                this.runLocal = pValue.toLowerCase().equals("true") || pValue.toLowerCase().equals("1");
            } else if (pName.equalsIgnoreCase("onerror")) {
                this.onErrorMode = pValue;
            } else if (pName.toLowerCase().startsWith("template")) {
                // Any remaining name starting with "template", including "template" itself, sets
                // the template path expression.
                this.templateExpr = new DynamicContentCompiler(pValue, this.tag);
            } else {
                throw new TagException(this.getName(), "Unknown keyword parameter " + pName + ".", this.tag);
            }

        }

        // At least one template source is required; when both are given, loadTemplate uses the
        // inline text.
        if ((this.templateExpr == null) && (this.templateDataExpr == null)) {
            throw new TagException(this.getName(), "The parameter template must be specified.", this.tag);
        }

        if (this.parseError != null) {
            throw new TagException(this.getName(), this.parseError, this.tag);
        }
    }


    @Override
    public void execute(RenderContext renderContext)
            throws RenderException {
        // The location is set before enter so an error reported below carries this tag's position;
        // exit runs in every case.
        renderContext.setLocation(this.tag.location);
        renderContext.enter(this);
        try {
            renderTemplate(this, renderContext);
        } catch (RenderException gex) {
            renderContext.reportError(this, gex);
            throw gex;
        } finally {
            renderContext.exit(this);
        }
    }


    /**
     * Static and driven entirely by rt's fields; the steps are load, depth check, output choice,
     * context setup, item linking, run, result delivery, error handling, finally block and stream
     * close.
     */
    public static void renderTemplate(RenderTag rt, RenderContext renderContext)
            throws RenderException {
        RenderContext templateContext=null;
        java.io.OutputStream wrappedStream=null;
        try {
        OperationEntry templateCode = rt.loadTemplate(renderContext);
        // More than 200 entries on the shared script stack are treated as a circular reference;
        // the check runs before this render pushes its own id.
        if (renderContext.flags.scriptStack.size() > 200) {
            throw new TagException(
                    rt.getName(),
                    "Unable to render template because scripts circular references.",
                    rt.tag);
        }
        DataNode inputData;

        // Output target: saveas writes straight to a file, a to attribute or onerror "clear"
        // buffers in memory, and otherwise output goes to the caller's stream. With "clear", the
        // buffer is copied out only after a successful run, so output of a failed template is
        // dropped.
        if(rt.saveAsExpr!=null){
            // The saveas value is resolved against the tag's base directory before the file is
            // opened.
            String resultPath=RsbUtils.resolvePath(renderContext,rt.baseDirectory,rt.saveAsExpr.evaluate(renderContext));
            try {
				wrappedStream = new FileOutputStream(resultPath);
			} catch (FileNotFoundException e) {
				throw new TagException(
	                    rt.getName(),
	                    "Unable to render template because: "+e.getMessage()+".",
	                    rt.tag);
			}
	        templateContext=renderContext.createChild(rt, wrappedStream);
        }else if((rt.toExpr!=null)||((rt.onErrorMode!=null)&&(RsbUtils.matchesText(rt.onErrorMode,"clear")))){
        	wrappedStream = new java.io.ByteArrayOutputStream();
	        templateContext=renderContext.createChild(rt, wrappedStream);	
        }else{
        	// wrappedStream stays null here, so the closing step at the end never closes the
        	// caller's stream.
        	templateContext=renderContext.createChild(rt, renderContext.getOutputStream());
        }
        
        // The child shares the same flags object, so it sees and changes the caller's script stack
        // and global names.
        templateContext.flags = renderContext.flags;
        templateContext.runtime = renderContext.runtime;      	
        // Copies each declared global that has a value in the caller; globals without a value are
        // skipped rather than set to null.
        for(int i=0;i<templateContext.flags.globalNames.size();i++){
        	String globalVarName=(String)renderContext.flags.globalNames.get(i);
        	if(renderContext.getItems().get(globalVarName)!=null){
        		templateContext.getItems().put(globalVarName,renderContext.getItems().get(globalVarName));
        	}
        }

        inputData = templateContext.getDataSet("_input");

        // The query-parameter item is linked before any item named by the in attribute, so it
        // comes first in _input.
        inputData.link(rt.inputItem);
        Vector linkedItems;
        if (rt.inputExpr != null) {
            int i;
            // The in value is split into item names; each must already exist in the caller's
            // context, otherwise a TagException names the missing item.
            linkedItems = RsbUtils.splitTokens(rt.inputExpr.evaluate(renderContext), null);

            for (i = 0; i < linkedItems.size(); i++) {
                DataNode inputItem = renderContext.findItem((String) linkedItems.elementAt(i));
                if (inputItem == null) {
                    throw new TagException(rt.getName(), "Item " + linkedItems.elementAt(i) + " used as an input item does not exist.", rt.tag);
                }
                inputData.link(inputItem);
            }
        }
        if (rt.outputExpr != null) {
            int i;
            linkedItems = RsbUtils.splitTokens(rt.outputExpr.evaluate(renderContext), null);
            for (i = 0; i < linkedItems.size(); i++) {
                // Each out name is looked up as a data set of the caller and stored in the child
                // under that data set's name, so the template writes into the caller's item.
                DataNode outputItem = renderContext.getDataSet((String) linkedItems.elementAt(i));
                templateContext.getItems().put(outputItem.name, outputItem);
            }
        }

        // Pushed just before the run and popped in the finally block, so the stack depth counts
        // only renders that are running.
        renderContext.flags.scriptStack.push(templateCode.getId());

        // A SkipException from the template ends it without error; a RenderException is passed to
        // the catch blocks.
        try {
            templateCode.run(templateContext);
            // Only the buffered case needs delivery; file output has already been written.
            if(wrappedStream instanceof java.io.ByteArrayOutputStream){
            	byte[] streamBuffer=((java.io.ByteArrayOutputStream)wrappedStream).toByteArray();
            	try{
            		// Empty output writes nothing and leaves the target item unchanged.
            		if(streamBuffer!=null&&streamBuffer.length>0){
            			if(rt.toExpr==null){
            				renderContext.getOutputStream().write(streamBuffer);
            			}else{
            				String resultExpr=rt.toExpr.evaluate(renderContext);
            				// Splits the to value at the first dot: "res.html" stores into
            				// attribute html of data set res, "html" stores into the current item,
            				// and ".html" has its dot at 0, so the current item gets attribute
            				// ".html".
            				int dotPos= resultExpr.indexOf('.');
            				DataNode contextItem=null;
            				if(dotPos>0){
            					String itemName=resultExpr.substring(0,dotPos);
            					contextItem=renderContext.getDataSet(itemName);
            					resultExpr=resultExpr.substring(dotPos+1);
            				}else{
            					contextItem=renderContext.getCurrentItem();
            			
            				}
            				contextItem.setValue(resultExpr,ByteUtils.toText(streamBuffer));
            			}
            		}
            	}catch(Exception ex){
            		// Any failure while writing or storing the buffered text becomes a
            		// TagException with the original message.
            		throw new TagException(rt.getName(), CodedException.messageOf(ex), rt.tag);
            	}
            }
        } catch (SkipException sEx) {

        } catch (RenderException rEx) {

            boolean caught=false;
            // The error is handed to the catch blocks. If none of them reports it as caught, it is
            // held as pending and rethrown after the finally block; an error of a catch block is
            // held in its place.
            try {
                caught = rt.handleCatches(rEx,renderContext);
            } catch (RenderException scEx) {
                rt.pendingError = scEx;
            }
            if (!caught && rt.pendingError == null) {
                rt.pendingError = rEx;
            }

        } finally {
            // Popped before the finally block runs, so that block executes at the caller's nesting
            // depth.
            renderContext.flags.scriptStack.pop();
            try {
                // If the finally block throws, the inner finally still rethrows a pending error,
                // which then replaces the finally block's exception.
                rt.runFinally(renderContext);
            } finally {
                if (rt.pendingError != null) {
                    RenderException savedEx = rt.pendingError;
                    // Cleared before throwing, so a later render of this same tag does not rethrow
                    // an old error.
                    rt.pendingError = null;
                    throw savedEx;
                }
            }
        }
        } finally {
        	// Closes only a file or buffer opened here; a failure to close is ignored so it cannot
        	// hide the render's own result.
        	if(wrappedStream!=null) try{
        		wrappedStream.close();
        	}catch(IOException e){
        		
        	}
        }

    }


    protected void runFinally(RenderContext renderContext)
            throws RenderException {
        // Does nothing when no finally child was added.
        if (this.finallyBlock != null) {
            this.finallyBlock.execute(renderContext);
        }
    }


    protected boolean handleCatches(RenderException toCatch, RenderContext renderContext)
            throws RenderException {
        int i;
        //Must be done in order of apparition:
        for (i = 0; i < this.catchBlocks.size(); i++) {
            ExceptionHandler catchBlock = (ExceptionHandler) this.catchBlocks.elementAt(i);
            catchBlock.setException(toCatch);
            catchBlock.execute(renderContext);
            if (catchBlock.isHandled()) {
                return true;
            }
        }
        return false;
    }


    private OperationEntry loadTemplate(RenderContext renderContext)
            throws RenderException {
        OperationEntry templateCode=null;
        // This branch wins when both templatedata and template are set.
        if (this.templateDataExpr != null) {
            // The template source is given inline by the templatedata attribute.
            String code = this.templateDataExpr.evaluate(renderContext);
            templateCode = new ScriptOperation(null);
            ((ScriptOperation) templateCode).initialize(this.baseDirectory, this.tag.document.filePath, code, null, null);
        } else {
            String basePath = this.baseDirectory;

            String templatePathDynContent = this.templateExpr.evaluate(renderContext);
            boolean isCompiled = false;
            if(templatePathDynContent.startsWith("template://")){
            	isCompiled=true;
            	templatePathDynContent=templatePathDynContent.substring("template://".length());
            }
            if(templatePathDynContent.startsWith("compiled://")){
            	templatePathDynContent=templatePathDynContent.substring("compiled://".length());
            }
            // inputItem is passed here, the same node that is later linked into _input. It is
            // emptied first: the values of an earlier render were added to (a template rendered
            // once a row got every earlier row's values).
            this.inputItem.clear();
            String templatePath=RsbUtils.stripQueryParams(templatePathDynContent,this.inputItem);
            // A path ending in ".xlsx" loads as a compiled template even without the prefix.
            if(!isCompiled&&(templatePath!=null&&templatePath.endsWith(".xlsx"))){
            	isCompiled=true;
            }
            // A path containing a tilde is resolved by its own rule without the base directory;
            // any other path is resolved against the base directory when one is set.
            if(templatePath.indexOf('~')!=-1){
            	templatePath=RsbUtils.resolveTildePath(renderContext,templatePath);
            }else{
                if(basePath!=null){
                    templatePath=RsbUtils.resolvePath(renderContext,basePath,templatePath);
            
                }
            }
            // basePath is changed only after the template path is fully resolved, so it becomes
            // that template's parent folder.
            if(!this.runLocal){
            	basePath=RsbUtils.parentPathOf(templatePath);
            }
            if(isCompiled){
            	templateCode=new CompiledTemplate(templatePath,basePath);
            	((CompiledTemplate)templateCode).load();
            }else{
            	// Lookup order is a script item, a shared item, a script item again, and finally a
            	// new script loaded from the path; when feature flag 1 is on, the first lookup is
            	// skipped.
            	if (!FeatureFlags.isEnabled(1)){
            		templateCode=RsbUtils.openScriptItem(renderContext, templatePath, basePath);
    	        }
            	if(templateCode==null){
    		        templateCode=RsbUtils.loadSharedItem(renderContext,templatePath,basePath,templatePath);
            	}
    	        if (templateCode == null) {
    	        	templateCode=RsbUtils.openScriptItem(renderContext,templatePath,basePath);
    	        }
            	if(templateCode==null){
    		        templateCode=new ScriptOperation(templatePath,basePath);
    	            ((ScriptOperation)templateCode).load();
    	        }
            }
        }
        return templateCode;
    }


    @Override
    public void addChild(ElementNode elementToAdd)
            throws TagException {

        // Catch and finally children are detached from the tag's children and kept here, to be run
        // by handleCatches and runFinally.
        if (elementToAdd.handler instanceof ExceptionHandler) {
            this.tag.detachChild(elementToAdd);
            this.catchBlocks.addElement(elementToAdd.handler);
        } else if (elementToAdd.handler instanceof FinallyBlock) {
            // A second finally child raises TagException.
            if (this.finallyBlock != null) {
                throw new TagException(ScriptNames.keywordFor(this.getName(), "script"), ScriptNames.keywordFor(this.getName(), "finally") + " can not be repeated within a " + ScriptNames.keywordFor(this.getName(), "script") + " section.", this.tag);
            }
            this.finallyBlock = (FinallyBlock) elementToAdd.handler;
            this.tag.detachChild(elementToAdd);
        } else {
            // Any other child is not rejected here; only the message is stored.
            this.parseError = "Only " + ScriptNames.keywordFor(this.getName(), "catch") + " or " + ScriptNames.keywordFor(this.getName(), "finally") + " may be used within " + this.getName() + ".";
        }

    }


    @Override
    public void addItem(RenderContext renderContext, DataNode root)
            throws RenderException {
    }


    @Override
    public String getName() {
        return this.tagName;
    }


    /**
     * Each non-null string is compiled with no tag and null leaves that part unset; result maps to
     * the to expression and resultFile to the saveas expression.
     */
    public RenderTag(String tagName,
                     String templatePath,
                     String templateText,
                     String inputExpr,
                     String outputExpr,
                     String result,
                     String resultFile,
                     String onErrorMode,
                     boolean runLocal,
                     String baseDirectory) throws TagException {

        // Used without a source tag, so the tag field stays unset.
        this.tagName = tagName;
        if (templatePath != null) {
            this.templateExpr = new DynamicContentCompiler(templatePath, null);
        }
        if (templateText != null) {
            this.templateDataExpr = new DynamicContentCompiler(templateText, null);
        }
        if (inputExpr != null) {
            this.inputExpr = new DynamicContentCompiler(inputExpr, null);
        }
        if (outputExpr != null) {
            this.outputExpr = new DynamicContentCompiler(outputExpr, null);
        }
        if (result != null) {
            this.toExpr = new DynamicContentCompiler(result, null);
        }
        if (resultFile != null) {
            this.saveAsExpr = new DynamicContentCompiler(resultFile, null);
        }
        this.onErrorMode=onErrorMode;
        this.runLocal=runLocal;
        this.baseDirectory=baseDirectory;

    }


    @Override
    public void writeCode(CodeVisitor codeVisitor)
            throws RenderException {

        // A CodeWriter gets the full call; any other visitor is told only the tag name.
        if (codeVisitor instanceof CodeWriter) {
            writeExecCall((CodeWriter) codeVisitor);
        } else {
            codeVisitor.visitName(this.getName());
        }
    }


    private void writeExecCall(CodeWriter cw)
            throws RenderException {
        // The tag is null when the string constructor was used, so no location is written then.
        if (this.tag != null) {
            cw.writeLocation(this.tag).newLine();
        }
        cw.write("RSBRenderKeyWord.Exec(");
        // Arguments follow the numbered order below, and argument 9 is written from the literal
        // text "getWorkingDirectory()".
        cw.writeArguments("RSBRenderKeyWord",
                // 0
                this.getName(),
                // 1
                this.templateExpr,
                // 2
                this.templateDataExpr,
                // 3
                this.inputExpr,
                // 4
                this.outputExpr,
                // 5
                this.toExpr,
                // 6
                this.saveAsExpr,
                // 7
                this.onErrorMode,
                // 8
                this.runLocal,
                //9
                "getWorkingDirectory()"
                //10
        );

        // Without catch or finally blocks, two null delegates close the call.
        if ((this.finallyBlock == null) && (this.catchBlocks.size() <= 0)) {
            cw.startLine(1).write("/*#, null, null#*/)");
        } else {
            cw.startLine(1).write("/*@*/) {/*@*/").newLine().indent();

            if (this.catchBlocks.size() > 0) {
                // Emits an execCatches override that runs each catch block's generated code and
                // returns the caughtEx flag.
                cw.write("/*@*/protected boolean execCatches/*@*//*#, delegate#*/(RSBException " + cw.newVariable("exr") + ", RSBIntContext ").write(cw.contextVariable()).write(") throws RSBException {").newLine().indent();

                cw.write("boolean ").write(cw.newVariable("caughtEx")).write(" = false").endStatement();

                for (int i = 0; i < this.catchBlocks.size(); i++) {
                    ((ExceptionHandler) this.catchBlocks.elementAt(i)).writeCode(cw);
                }

                cw.write("return ").write(cw.variable("caughtEx")).endStatement();

                cw.unindent().write("}").newLine();

                // Both variables are released once the method body is written, so later blocks can
                // reuse their names.
                cw.releaseVariable("caughtEx");
                cw.releaseVariable("exr");

                cw.endBlock();
            } else {
                // A null placeholder keeps the argument positions fixed when there is no catch
                // delegate.
                cw.write("/*#, null#*/");
            }

            if (this.finallyBlock != null) {
                cw.write("/*@*/protected void execFinally/*@*//*#, delegate#*/(RSBIntContext ").write(cw.contextVariable()).write(") throws RSBException {").newLine().indent();

                this.finallyBlock.writeCode(cw);

                cw.unindent().write("}").newLine();

                cw.endBlock();
            } else {
                // A null placeholder takes the place of the finally delegate when there is no
                // finally block.
                cw.write("/*#, null#*/");
            }
            cw.unindent().write("/*@*/}/*@*//*#)#*/");
        }

        // Every form of the call ends with the context as its last argument.
        cw.write(", ").writeContext().write(")").endStatement();


    }


}
