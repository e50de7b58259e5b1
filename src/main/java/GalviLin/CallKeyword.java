/*
 * Runs a call element of a script: it resolves an operation, gives it inputs, receives the rows it
 * produces and runs the element's body once for each row. The first constructor reads and checks
 * the element's attributes, and the second takes the same settings as plain strings. addChild
 * pulls else, first, last, finally and exception-handler children out of the body. At run time
 * execute goes through executeCall. That method calls initialize to reset per-run state and push
 * sink, input, scope, meta and auth onto the context, then loads the operation or a file cache;
 * rows come back through addItem and emitRow, and executeCall's finally block pops what was
 * pushed. writeCode turns the element into source text for three writer types.
 */
package GalviLin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CallKeyword implements ChildAcceptor, RowSink, KeywordHandler
{
    /**
     * Element names this class answers to; the first constructor asks it for the name the node
     * uses, which getName returns and every error message carries.
     */
    static final ScriptNames CALL_KEYWORDS = new ScriptNames("call", "rsb:call", "api:call", "arc:call");
    
    /**
     * Rows per page when a page number is positive or a pagesize is given, and no positive
     * pagesize value replaces it.
     */
    protected static final int DEFAULT_PAGE_SIZE = 10;
    
    /**
     * Key in magicAttrs under which emitRow stores the text that goes between rows.
     */
    private static final String SEPARATOR_VAR = "_separator";
    
    private String tagName = null;
    
    protected ElementNode node;
    
    /**
     * Each DynamicContentCompiler field holds an attribute's expression unevaluated; initialize
     * and executeCall evaluate them against the running context, so one parsed element can give
     * different values on each run.
     */
    public DynamicContentCompiler opParam; 
    protected DynamicContentCompiler inputParam;
    protected DynamicContentCompiler itemParam;
    /**
     * Both constructors set this to _meta before reading any attributes, so it is not null after
     * construction.
     */
    protected DynamicContentCompiler metaParam;
    protected DynamicContentCompiler returnParam;
    protected DynamicContentCompiler formatParam = null;
    
    /**
     * Qualified item name from cache or save; when set, rows are kept in savedRows and stored
     * under cacheKey after the call. initialize sets it to feed when feedName is set and this is
     * still null.
     */
    protected String feedKey = null;
    
    protected DynamicContentCompiler pageParam;
    protected DynamicContentCompiler pageSizeParam;
    protected DynamicContentCompiler authTypeParam = null;
    private DynamicContentCompiler proxyHostParam = null;
    private DynamicContentCompiler proxyPortParam = null;
    private DynamicContentCompiler proxyUserParam = null;
    private DynamicContentCompiler proxyPasswordParam = null;
    private DynamicContentCompiler proxyAuthTypeParam = null;
    private DynamicContentCompiler proxySslTypeParam = null;
    private DynamicContentCompiler sslProtocolsParam = null;
    
    /**
     * ExceptionHandler children in the order addChild received them; handleError tries them in
     * this order.
     */
    protected Vector handlers;
    protected FinallyBlock finallyBlock = null;
        
    protected KeywordHandler elseBlock = null;
    

    /**
     * Base names handed to context.uniqueName in initialize to name this run's output and meta
     * data sets.
     */
    public String metaVarName = "_meta";
    public String outVarName = "_out";

    /**
     * When true, runChildren writes each row's current item to context.dispatcher, and the
     * generated code passes this value along.
     */
    private boolean feedEnabled = false;

    /**
     * When set, addItem copies rows into the feed instead of running the body for them, until
     * executeCall marks feedSaved and passes outputSet through addItem as one last row.
     */
    public String feedName = null;
    
    protected boolean hasRows = false;
    
    protected DataNode inputReference;
 
    /**
     * Counts every row handed to addItem in this run, null rows and rows outside the page
     * included, so the paging window and _index are measured against it.
     */
    protected int rowCount = 0;

    
    protected boolean feedSaved = false;
    /**
     * itemSet and metaItem are the context data sets named by out and meta; outputSet and metaSet
     * are this run's working sets, which initialize links to them.
     */
    protected DataNode itemSet;
    protected DataNode metaSet;
    protected DataNode metaItem;
    protected DataNode outputSet;
    
    protected boolean hasWrittenRow = false;
    
    protected String metaKey = null;
    protected String outKey = null;
    
    protected FirstBlockNode firstBlock = null;
    protected LastBlockNode lastBlock = null;
    
    protected Formatter formatter = null;
    
    /**
     * When true, executeCall skips operation.load, and paging alone no longer makes saveFeed or
     * storeFeed run.
     */
    protected boolean cacheOnly = false;
    
    protected int sourceLine = 1;
    public Operation operation = null;
    /**
     * Holds the per-call values _op, _separator and _index and, when feedName is set, the cache
     * key under that name; initialize links it into outputSet.
     */
    protected DataNode magicAttrs = new DataNode("rsb:call magicattrs");
    protected String operationName = null;
    
    private String libName = null;
    private String sourcePath = null;
    
    /**
     * With paged set, addItem passes on only rows numbered from (pageNumber - 1) * pageSize + 1 to
     * pageNumber * pageSize; initialize works out all three values again on each run.
     */
    protected int pageNumber = 1;
    protected int pageSize = -1;
    protected boolean paged = false;
    

    /**
     * initialize sets each flag right after the matching push onto the context, and executeCall's
     * finally block reads it, so only what was actually pushed gets popped.
     */
    protected boolean sinkPushed;
    protected boolean inputPushed;
    protected boolean metaPushed;
    protected boolean scopePushed;
    
    protected OutputStream output = null;
    
    /**
     * Rows kept for the feed. Element 0 is a copy of the info node taken on the first save, and
     * later elements are copies of current items. initialize creates a new vector whenever feedKey
     * is set or paging is on.
     */
    protected Vector savedRows = null;
    protected String cacheKey = null;
    /**
     * The context's authToken as it was before this run; executeCall's finally block puts it back
     * whether the call succeeded or not.
     */
    private String savedAuthToken = null;
    
    /**
     * Authentication and proxy settings gathered in initialize and pushed with context.pushAuth;
     * the same object serves every run of this instance.
     */
    private AuthInfo authInfo = new AuthInfo();
    private String ignorePrefix;
    private DynamicContentCompiler separatorParam = null;

    protected DynamicContentCompiler userParam;
    protected DynamicContentCompiler authTokenParam;
    protected DynamicContentCompiler passwordParam;
    protected DynamicContentCompiler httpMethodParam; 
    protected DynamicContentCompiler headersParam; 
   

    /**
     * Reads each attribute of the element into a parameter field and rejects unknown names and bad
     * combinations while parsing, so a faulty element fails before the script runs.
     */
    public CallKeyword(ElementNode node) throws TagException
    {
        this.node = node;
        tagName = CALL_KEYWORDS.nameFor(node);
        this.sourceLine = node.location;
        this.libName = node.document.workingDirectory;
        this.sourcePath = node.document.filePath;
        
        ElementAttribute attr;
        // Parse the attributes 
        String key;
        String value;
        handlers = new Vector();
        // Created before the loop so that a meta attribute can replace the default name.
        metaParam = new DynamicContentCompiler("_meta", node);
        
        for(Enumeration enumAttr = node.attributes.elements(); enumAttr.hasMoreElements(); )
        {
            attr = (ElementAttribute) enumAttr.nextElement();
            key = attr.getName();
            value = attr.getValue();
            // An attribute with an empty value is skipped before its name is looked at, so even an
            // unknown name with an empty value raises no error.
            if(RsbUtils.isEmpty(value)) continue;
            String keyLower = RsbUtils.toLowerKey(key);
            // Matched by prefix on the lowercased key, so any attribute whose name starts with op,
            // in any case, sets the operation.
            if(keyLower.startsWith("op"))
               opParam = new DynamicContentCompiler(value, node);
            else if (key.equalsIgnoreCase("in") || key.equalsIgnoreCase("input"))
                inputParam = new DynamicContentCompiler(value, node);
            else if (key.equalsIgnoreCase("out") || key.equalsIgnoreCase("output"))
                itemParam = new DynamicContentCompiler(value, node);
            else if (key.equalsIgnoreCase("meta"))
                metaParam = new DynamicContentCompiler(value, node);
            else if (key.equalsIgnoreCase("return") || key.equalsIgnoreCase("diff"))
                returnParam = new DynamicContentCompiler(value, node);
            else if (key.equalsIgnoreCase("format"))
                formatParam = new DynamicContentCompiler(value, node);
            else if (key.equalsIgnoreCase("cache") || key.equalsIgnoreCase("save"))
            {
                // The value must parse as a plain item name: a null result, an array or a wildcard
                // is rejected, and only the qualified name is kept.
                AttributeLookup i = RsbUtils.parseItemName(value);
                if(i == null || i.isArray || i.isWildcard)
                    throw new TagException(getName(), "Invalid attribute name in feed parameter of " + getName() + " Name used :" + value, node);
                feedKey = i.qualifiedName;

            }
            else if (key.equalsIgnoreCase("page"))
                pageParam = new DynamicContentCompiler(value, node);
            else if(key.equalsIgnoreCase("ignoreprefix"))
               ignorePrefix = value;
            else if(key.equalsIgnoreCase("user"))
                userParam = new DynamicContentCompiler(value, node);
            else if(key.equalsIgnoreCase("authtoken"))
                authTokenParam = new DynamicContentCompiler(value, node);
            else if(key.equalsIgnoreCase("httpMethod"))
                httpMethodParam = new DynamicContentCompiler(value, node); 
            else if(key.equalsIgnoreCase("password"))
                passwordParam = new DynamicContentCompiler(value, node);
            else if (key.startsWith("sep"))
                separatorParam = new DynamicContentCompiler(value, node);
            else if(key.equalsIgnoreCase("http_headers"))
                headersParam = new DynamicContentCompiler(value, node);
            else if(key.equalsIgnoreCase("authtype"))
            {
                authTypeParam = new DynamicContentCompiler(value, node);
                // When authTypeParam.hasDynamicContent() is false, the value is checked now. Otherwise it is
                // checked in initialize after evaluation.
                if(!authTypeParam.hasDynamicContent())
                {
                    if(!value.equalsIgnoreCase("basic") && !value.equalsIgnoreCase("digest"))
                        throw new TagException("http:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", node);
                }
            }
            else if(key.equalsIgnoreCase("pagesize"))
                pageSizeParam = new DynamicContentCompiler(value, node);
            else if (key.equalsIgnoreCase("item")) {
                // item sets in and out to the same expression. The check sees only in or out
                // attributes enumerated before item, and one enumerated later replaces the value
                // that item set.
                if (inputParam != null || itemParam != null)
                    throw new TagException(getName(), "Either parameters in & out or parameter item can be specified, not both.", node);

                inputParam = new DynamicContentCompiler(value, node);
                itemParam = new DynamicContentCompiler(value, node);
            }
            else if(key.equalsIgnoreCase("proxyHost"))
                proxyHostParam = new DynamicContentCompiler(value, node);
            else if(key.equalsIgnoreCase("proxyPort"))
                proxyPortParam = new DynamicContentCompiler(value, node);
            else if(key.equalsIgnoreCase("proxyuser"))
                proxyUserParam = new DynamicContentCompiler(value, node);
            else if(key.equalsIgnoreCase("proxyPassword"))
                proxyPasswordParam = new DynamicContentCompiler(value, node);
            else if(key.equalsIgnoreCase("proxyAuthType"))
            {
                proxyAuthTypeParam = new DynamicContentCompiler(value, node);
                if(!proxyAuthTypeParam.hasDynamicContent())
                {
                    if(!value.equalsIgnoreCase("basic") && !value.equalsIgnoreCase("digest"))
                        throw new TagException("proxy:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", node);
                }
            }
            else if(key.equalsIgnoreCase("proxySSLType"))
            {
                proxySslTypeParam = new DynamicContentCompiler(value, node);
                // The value is lowercased and tested by prefix, so both auto and automatic pass; a
                // dynamic value is checked in initialize instead.
                String ltype = RsbUtils.toLowerKey(value);
                if(!proxySslTypeParam.hasDynamicContent())
                {
                    if(!ltype.startsWith("auto") && !ltype.startsWith("always") && !ltype.startsWith("never") && !ltype.startsWith("tunnel"))
                        throw new TagException("proxy:ssl", "Only 'automatic', 'always', 'never' and 'tunnel' proxy types are supported in this version.", node);
                }
            }
            else if(key.equalsIgnoreCase("sslEnabledProtocols"))
                sslProtocolsParam = new DynamicContentCompiler(value, node);
            else 
                throw new TagException(getName(), "Unknown keyword parameter " + key + ".", node);
        }
        
        // Nothing in this constructor assigns operation, so it is still null here and this check
        // requires an op attribute.
        if(operation == null && opParam == null)
            throw new TagException(getName(), "The parameter op must be specified.", node);
        // An httpMethod attribute is rejected unless in, or item, supplied an input expression.
        if(httpMethodParam != null && inputParam == null)
            throw new TagException("http:method", "Input item (parameter in) must be specified when HttpMethod parameter is used. ", node);
        // user, password and authtype must appear together, and any one of them without the other
        // two fails; the proxy check below applies the same rule to proxyuser, proxyPassword and
        // proxyAuthType.
        if((userParam != null || passwordParam != null || authTypeParam != null) && (userParam == null || passwordParam == null || authTypeParam == null))
            throw new TagException("http:auth", "All the parameters 'user', 'password' and 'auth' are required for http authentication.", node);
        if((proxyUserParam != null || proxyPasswordParam != null || proxyAuthTypeParam != null) && (proxyUserParam == null || proxyPasswordParam == null || proxyAuthTypeParam == null))
            throw new TagException("proxy:auth", "All the parameters 'proxyuser', 'password' and 'proxyauth' are required for proxy authentication.", node);
    }
    
    /** 
     * Writes a feed entry.
     * @param context The Running context of the script/template.
     * @throws RenderException In case of any error.
     */
    protected void saveFeed(RenderContext context) throws RenderException 
    {
        // Because && binds tighter than ||, this reads feedKey != null || (paged && !cacheOnly).
        // initialize creates savedRows whenever feedKey is set or paging is on, so savedRows is
        // not null here.
        if(feedKey != null || paged && !cacheOnly)
        {
            // If the feed entry has not been saved, save the current one.
            if(!feedSaved)
            {
                // The first entry added to an empty savedRows is a copy of context.getInfoNode(). Every
                // later call appends a copy of context.getCurrentItem().
                if(savedRows.size() == 0)
                {
                    DataNode tempItem = new DataNode(getName() + " saved feed - meta");
                    tempItem.copyFrom(context.getInfoNode(), false);
                    savedRows.add(0, tempItem);
                }
                
                try
                {
                    DataNode tempItem = new DataNode(getName() + " saved_feed");
                    tempItem.copyFrom(context.getCurrentItem(), false);
                    savedRows.add(tempItem);
                }
                catch(Exception ex) { }
            }
        }
       
    }
    /** 
     * Set enabled if the feed should be obtained.
     * @param feedEnabled Enabled or not.
     */
    public void setFeedEnabled(boolean feedEnabled) 
    {
        this.feedEnabled = feedEnabled;
    }
    
    /** 
     * Checks if feed should be obtained.
     * @return True if enabled otherwise false.
     */
    public boolean getFeedEnabled()
    {
        return feedEnabled;
    }
    
    /**
     * Attaches a child element to the underlying node.
     * @param child The child element.
     */
    public void attachChild(ElementNode child) 
    {
        // This only appends to the node and does not sort special children into fields as addChild
        // does, so runChildren runs a child attached here like any other body element.
        node.appendChild(child);
    }
        
    /**
     * "operation" is set on context.getInfoNode() only for this evaluation, and it is cleared even if
     * writing fails. Empty formatter text writes nothing.
     */
    protected void writeFormatted(RenderContext context) throws RenderException
    {
        // Called once per call from executeCall, right after initialize, so formatter and output
        // are already set. This writes the leading text, writeFormattedRow writes each row and
        // writeFeedOutput writes the closing text.
        if(formatter != null && output != null)
        {
            DataNode renderItem = context.getInfoNode();
            renderItem.setValue("operation", magicAttrs.getValue("_op", true ));
            try 
            {
                String eval = formatter.format(new DataWrapper(context.getInfoNode()), null); 
                if(!RsbUtils.isEmpty(eval))
                    output.write(ByteUtils.toBytes(eval));
            }
            catch (IOException ioe)
            {
                throw new RenderException(getName(), "Could not write the formatted output as RSBTemplate response. The write failed becasue of the following error. " + CodedException.messageOf(ioe));
            }
			finally
			{
                renderItem.setValues("operation", null);
			}
        }
    }
    
	protected void writeFeedOutput() throws RenderException 
	{
		// Asks the formatter for its closing text; executeCall calls this from a finally block, so
		// it runs whether loading succeeded or not.
		if (formatter != null && output != null) 
		{
			try 
			{
				String eval = formatter.finish();
				if (!RsbUtils.isEmpty(eval))
					output.write(ByteUtils.toBytes(eval));
			} 
            catch (IOException ioe) 
            {
				throw new RenderException(getName(), "Unable to write feed formatter output to template stream.");
			}
        }
    }
    
    /**
     * Processes everything inside the call tag
     * @param context RSBScript context. Used for all the error processing.
     * @exception RenderException If an error is unhandled and is thrown.
     */
     @Override
     public void execute(RenderContext context) throws RenderException
     {
         // The source line is set first. enter and exit bracket the call, with exit in a finally
         // block so the two stay paired when executeCall throws, and a RenderException is reported
         // to the context before it is rethrown.
         context.setLocation(sourceLine);
    
    context.enter(this);
         try 
        {
           executeCall(this, context);
        }
       catch(RenderException ex) 
        {
      context.reportError(this, ex);
           throw ex;
       }
       finally
       {
           context.exit(this);
       }
    }

     
    /**
     * Runs the call in a fixed order: initialize, leading formatted text, loading, closing
     * formatted text, the last or else block, feed storage and the final feedName row, then
     * undoing of the context changes. errorOccurred records an unhandled error so that last, else
     * and storeFeed are skipped after one.
     */
    public static void executeCall(CallKeyword call, RenderContext context) throws RenderException
    {
        boolean errorOccurred = false;
        try
        {
            // Initialize the script context 
            call.initialize(context);
    

            call.writeFormatted(context);
            
            try 
            { 
                // With return, rows come from a file cache through loadItems and the operation is
                // not loaded. Otherwise onStart runs first when paging is on, and operation.load
                // runs unless cacheOnly is set.
                if(call.returnParam != null)
                    call.loadItems(context);
                else
                {
                    if(call.paged)
                        call.onStart(context);
                    if(!call.cacheOnly)
                        call.operation.load(context, false);
                }
            }
            catch (SkipException e) { }
            catch (RenderException ex)
            {
                // handleError returns false when the error is not handled. In that case handlerError[0] may
                // carry an exception thrown by a handler, which is rethrown in place of the
                // original.
                RenderException handlerError[] = {null};
                // The catch above lets a SkipException stop loading quietly, with errorOccurred
                // left false; a RenderException is offered to handleError, and an unhandled one
                // leaves errorOccurred true.
                errorOccurred = !call.handleError(ex, context, handlerError);
                if (errorOccurred) 
                {
                    if (handlerError[0] == null)
                        throw ex;
                    else
                    {
                        throw handlerError[0];
                    }
                }
            }
            catch(Exception ex)
            {
                // Any other exception becomes a TagException naming the operation: with _op set to
                // list it reads Operation list failed with the error: followed by the cause, and
                // with no _op both the name and its trailing space are left out.
                String opName = call.magicAttrs.getValue("_op", true);
                opName = (opName == null) ? "" : (opName + " ");
                throw new TagException(call.getName(), "Operation " + opName + "failed with the error: " + CodedException.messageOf(ex), call.node);
            }
            finally
            {
                // The closing formatted text is written before last or else runs, whatever
                // happened during loading.
                call.writeFeedOutput();
                try
                {
                    if (!errorOccurred)
                    {
                        // addItem sets hasRows even for null rows and rows outside the page, so
                        // last runs once any row arrived, and else runs only when the operation
                        // returned no rows at all.
                        if (call.hasRows)
                            call.runLast(context);
                        if (!call.hasRows)
                            call.runElse(context);
                    }
                }
                catch (RenderException ex)
                {
                    RenderException handlerError[] = {null};
                    errorOccurred = !call.handleError(ex, context, handlerError);
                    if (errorOccurred) 
                    {
                        if (handlerError[0] == null)
                            throw ex;
                        else
                        {
                            throw handlerError[0];
                        }
                    }
                } 
                finally
                {
                    if (!errorOccurred)
                    {
                        // Same condition as in saveFeed: a feed key, or paging without cacheOnly.
                        if(call.feedKey != null || call.paged && !call.cacheOnly)
                        {
                            call.storeFeed(context);
                        }
                    }
                    // With feedName, the cache key is published under that name in magicAttrs and
                    // feedSaved is set before outputSet goes through addItem, so this last row
                    // reaches the body instead of the feed; it happens even after an error.
                    if (call.feedName != null)
                    {
                        call.magicAttrs.setValue(call.feedName, call.cacheKey);
                        call.feedSaved = true;
                        call.addItem(context, call.outputSet);
                    }
                }
            }
        }
        finally
        {
            // Each pop depends on its flag, so a run that failed partway through initialize pops
            // only what it had pushed.
            if (call.sinkPushed)
                context.popSink();
            
            if (call.inputPushed)
                context.popInput();
            
            if (call.scopePushed)
                context.popScope();
            
            // The unique output and meta names that initialize registered are dropped from the
            // context's items.
            if (call.outKey != null)
                context.getItems().remove(call.outKey);
            if (call.metaKey != null)
                context.getItems().remove(call.metaKey);
            if (call.metaPushed)
                context.popMeta();
            context.options.authToken = call.savedAuthToken;
            if(call.authInfo.operation != null)
                context.popAuth();
            // While the call runs, the out name refers to outputSet; here the name is put back to
            // itemSet, the set initialize fetched under that name and linked into outputSet. The
            // name expression is evaluated again for this.
            if(call.itemParam != null && call.itemSet != null)
            {
                String itemName = RsbUtils.normalizeItemName(call.itemParam.evaluate(context));
                context.getItems().put(itemName, call.itemSet);
            }
            // The meta name is handled the same way, with metaItem replacing metaSet.
            if(call.metaParam != null && call.metaItem != null)
            {
                String itemName = RsbUtils.normalizeItemName(call.metaParam.evaluate(context));
                context.getItems().put(itemName, call.metaItem);
            }
        }
    }
    
    /**
     * runFirst, runLast and runElse do nothing when addChild found no such child.
     */
    protected void runFirst(RenderContext context) throws RenderException
    {
        if(firstBlock != null)
        {
            firstBlock.execute(context);
        }
    }
    
    protected void runLast(RenderContext context) throws RenderException
    {
        if(lastBlock != null)
        {
            lastBlock.execute(context);
        }
    }
    
    protected void runElse(RenderContext context) throws RenderException
    {
        if(elseBlock != null)
        {
            elseBlock.execute(context);
        }
    }
    
    /**
     * Executes each child that carries an executable, in order, and skips children without one.
     * When the feed is enabled, the current item is also written to the request's feed.
     */
    protected void runChildren(RenderContext context) throws RenderException
    {        
        // node stays null in an instance built by the second constructor, so for such an instance
        // only the dispatcher write below can happen.
        if (node != null)
        {
            // Execute all child elements
            Vector children = node.getChildren();
            ElementNode child;
            KeywordHandler handler;
            for(int ii = 0; ii < children.size(); ii++)
            {
                child = (ElementNode) children.get(ii);
                // Children that addChild detached are no longer in this list, so else, first,
                // last, finally and handler elements are not run here.
                handler = (KeywordHandler) child.handler;
                if(handler != null)
                    handler.execute(context);
            }
        }
    
        // The item is written after every child has run for this row.
        if(feedEnabled)
            context.dispatcher.writeItem(context, context.getCurrentItem());
    }
    
    @Override
    public void addItem(RenderContext context, DataNode row) throws RenderException 
    {
        // The counting comes before the paging and null checks, so rowCount and hasRows advance
        // even for rows that go no further.
        rowCount++;
        hasRows = true;
        if (paged)
        {
            // Example with pageNumber 2 and pageSize 10: rows 1 to 10 fail the first test and rows
            // from 21 on fail the second, so only rows 11 to 20 go further.
            if (rowCount <= (pageNumber - 1) * pageSize || rowCount > pageNumber * pageSize)
                return;
        }
        
        if(row == null) 
            return;

        // While feedName is set and feedSaved is not, rows are only copied into savedRows, and the
        // body does not run for them.
        if(feedName != null && !feedSaved)
        {
            saveFeed(context);
            return;
        }
        emitRow(context, row);
    }
    
    protected void emitRow(RenderContext context, DataNode row) throws RenderException
    {        
        // _index is set only under feature flag 10, and it is taken from rowCount, which also
        // counts skipped rows: on page 2 with pageSize 10, the first row emitted gets 11.
        if (FeatureFlags.isEnabled(10)) 
        {
            magicAttrs.setValue("_index", "" + rowCount);
        }
        try 
        {
            // The row becomes both the input and the scope while the body runs.
            context.pushInput(row);
            context.pushScope(row);
            // The first block runs only before the first written row, ahead of the separator and
            // the children.
            if(!hasWrittenRow)
                runFirst(context);
            // Unless context flag 8 is set, _separator is empty for the first written row and a
            // comma, or the evaluated sep value, for each later one, so three rows get empty,
            // comma, comma.
            if (!context.hasFlag(8))
            {
                String separator = "";
                if (hasWrittenRow)
                    separator = separatorParam == null ? "," : separatorParam.evaluate(context);

                magicAttrs.setValue(CallKeyword.SEPARATOR_VAR, separator);
            }
            // Set before the children run, so a row whose body throws still counts as written, and
            // the next row gets a separator without the first block running again.
            hasWrittenRow = true; 
            runChildren(context);
            if (formatter != null && output != null)
            {
                writeFormattedRow(row);
            }
            // saveFeed copies the current item only after the children and the formatter have
            // handled the row.
            saveFeed(context);
        }

        catch (ContinueSignal ce) 
        {
        }
        catch (RenderException ex)
        {
            // The catch above lets a ContinueSignal end the row's body early without error. A
            // RenderException goes to handleError; if it is handled, the next row can run, and
            // otherwise the handler's own exception, or else the original one, is rethrown.
            RenderException handlerError[] = {null};
            if (!handleError(ex, context, handlerError)) {
                if (handlerError[0] == null)
                    throw ex;
                else
                    throw handlerError[0];
            }
        }
        finally
        {
            try 
            {
                // The finally child runs for every row, even after errors and continue signals; if
                // it throws, the row is still cleared and input and scope are still popped.
                if (finallyBlock != null) 
                {
                    finallyBlock.execute(context);
                }
            }
            finally 
            {
                // The row loses all its attributes ("*") unless context.options.copyItems is set and feature
                // flag 40 is off.
                if (context.options == null || !context.options.copyItems || FeatureFlags.isEnabled(40)) 
                {
                    row.remove("*");
                }
                // popInput() and popScope() undo pushInput() and pushScope() as executeCall does for the pushes
                // of initialize. Here they run once per row, even when the body throws.
                context.popInput();
                context.popScope();
            }
        }
    }
    
    
    protected void writeFormattedRow(DataNode row) throws RenderException
    {
        if(formatter != null && output != null)
        {
            try 
            {
                // The formatter gets a DataWrapper around DataNode.copy(row, false) rather than
                // the row itself, which emitRow's finally block may clear.
                DataWrapper record = new DataWrapper(DataNode.copy(row, false));
                String eval = formatter.formatItem(record);
                if(!RsbUtils.isEmpty(eval))
                    output.write(ByteUtils.toBytes(eval));
            }
            catch (IOException ioe)
            {
                throw new RenderException(getName(), "Could not write the formatted output as RSBTemplate response. The write failed becasue of the following error. " + CodedException.messageOf(ioe));
            }
        }
    }

    /**
     * onError gets the first chance. The attached handlers are then tried in the order they were
     * added, stopping at the first that reports the error handled. If onError or a handler throws,
     * that exception is stored in handlerError[0] and false is returned.
     */
    private boolean handleError(RenderException rsbex, RenderContext context, RenderException[] handlerError) throws RenderException
    {
        // With no handlers and onError returning false, the result is false, and the caller
        // rethrows the original error.
        boolean errorHandled = false;
        ExceptionHandler handler;
        
        try
        {
            // Subclasses may handle the error before the attached handlers.
    	       if (onError(rsbex, context))
    	          return true;
            else 
            {
                for(int ii = 0; ii <  handlers.size(); ii++)
                {
                    handler = (ExceptionHandler) handlers.elementAt(ii);
                    // Each handler is given the exception before it runs, and its isHandled answer
                    // after execute decides whether the search stops.
                    handler.setException(rsbex);
                    handler.execute(context);
                    errorHandled = handler.isHandled();
                    if(errorHandled)
                        break;
                }
            }
        }
        catch(RenderException ex)
        {
            handlerError[0] = ex;
            errorHandled = false;
        }
        return errorHandled;
    }
    
    /**
     * Hook for subclasses; returning true counts the error as handled and skips the attached
     * handlers. This base version handles nothing.
     */
    protected boolean onError(RenderException ex, RenderContext context) throws RenderException 
    {
        return false;
    }
    

    /**
     * Prepares all the context properties.
     */ 
    protected void initialize(RenderContext context) throws RenderException
    {
        // The same instance can be executed many times, so row counters, paging and push flags are
        // cleared first; executeCall's finally block reads the push flags even when this method
        // throws.
        hasWrittenRow = false;
        hasRows = false;
        rowCount = 0;
        // Paging is set anew on each run (a page kept from an earlier run hid every row).
        paged = false;
        pageNumber = 1;
        pageSize = -1;
        String opString;
        sinkPushed = inputPushed = metaPushed = scopePushed = false;
        // Saved first, so the finally block of executeCall restores this run's value however early
        // initialize throws.
        savedAuthToken = context.options.authToken;
        
        // Load resource
        opString = opParam.evaluate(context);
        try 
        {
            // _op is later read by writeFormatted, by the load error message in executeCall and by
            // the formatter's operation value.
            magicAttrs.setValue("_op", opString);
            operation = RsbUtils.resolveResource(context, libName, opString);
        }
        catch(RenderException rex)
        {
            // A resolving failure becomes a TagException that names opString and carries the
            // underlying message.
            throw new TagException(getName(), "Unable to load the operation " + opString + "." + rex.getMessage(), node);
        }
        
        // A feedName on its own still gives storeFeed a key and savedRows a place to go.
        if(feedName != null && feedKey == null)
        {
            feedKey = "feed";
        }
        
        // Set authorization parameters
        authInfo.operation = opParam.evaluate(context);
        if(userParam != null)
            authInfo.user = userParam.evaluate(context);
        if(passwordParam != null)
            authInfo.password = passwordParam.evaluate(context);
        // The token is also placed on context.options for the length of the call, and
        // executeCall's finally block writes savedAuthToken back.
        if(authTokenParam != null)
        {
            authInfo.authToken = authTokenParam.evaluate(context);
            context.options.authToken = authInfo.authToken;
        }
        if(httpMethodParam != null)
            authInfo.httpMethod = httpMethodParam.evaluate(context);
        // The value is checked again after evaluation, because the constructor skips its check
        // when authTypeParam.hasDynamicContent() is true.
        if(authTypeParam != null)
        {
            String scheme = authTypeParam.evaluate(context);
            // basic maps to scheme 0 and digest to 1, compared without regard to case.
            if(scheme.equalsIgnoreCase("basic"))
                authInfo.authScheme = 0;
            else if(scheme.equalsIgnoreCase("digest"))
                authInfo.authScheme = 1;
            else
                throw new TagException("http:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", node);
        }
        if(headersParam != null)
        {
            authInfo.headers = headersParam.evaluate(context);   
        }
        if(proxyHostParam != null)
            authInfo.proxyHost = proxyHostParam.evaluate(context);
        if(proxyPortParam != null)
            authInfo.proxyPort = RsbUtils.parseIntOrZero(proxyPortParam.evaluate(context));
        if(proxyUserParam != null)
            authInfo.proxyUser = proxyUserParam.evaluate(context);
        if(proxyPasswordParam != null)
            authInfo.proxyPassword = proxyPasswordParam.evaluate(context);
        if(proxyAuthTypeParam != null)
        {
            String scheme = proxyAuthTypeParam.evaluate(context);
            if(scheme.equalsIgnoreCase("basic"))
                authInfo.proxyAuthScheme = 0;
            else if(scheme.equalsIgnoreCase("digest"))
                authInfo.proxyAuthScheme = 1;
            else
                throw new TagException("proxy:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", node);
        }
        if(proxySslTypeParam != null)
        {
            // Lowercased and matched by prefix, so automatic gives 0, always 1, never 2 and tunnel
            // 3.
            String sslType = RsbUtils.toLowerKey(proxySslTypeParam.evaluate(context));
            if(sslType.startsWith("auto"))
                authInfo.proxySslType = 0;
            else if(sslType.startsWith("always"))
                authInfo.proxySslType = 1;
            else if(sslType.startsWith("never"))
                authInfo.proxySslType = 2;
            else if(sslType.startsWith("tunnel"))
                authInfo.proxySslType = 3;
            else
                throw new TagException("proxy:ssl", "Only 'automatic', 'always', 'never' and 'tunnel' proxy types are supported in this version.", node);
        }
        // The context's default protocols are taken first, and an sslEnabledProtocols attribute
        // replaces them.
        if(context.flags != null)
            authInfo.sslProtocols = context.flags.sslEnabledProtocols;
        if(sslProtocolsParam != null)
            authInfo.sslProtocols = RsbUtils.parseSslProtocols(sslProtocolsParam.evaluate(context));
        // Pushed only after every auth field is filled; executeCall pops it in its finally block.
        context.pushAuth(authInfo);
        
        // A page value that is not an integer leaves paging off here. A positive page gets
        // pageSize 10 unless pagesize evaluates to a positive number; paged is set for any integer
        // page, and for one that is not positive pageSize stays -1.
        if(pageParam != null)
        {
            String ps = pageParam.evaluate(context);
            if(RsbUtils.isInteger(ps))
            {
                pageNumber = RsbUtils.parseIntOrZero(ps);
                if(pageNumber > 0)
                {
                    pageSize = DEFAULT_PAGE_SIZE;
                    if(pageSizeParam != null)
                    {
                        int pageSizeParsed;
                        pageSizeParsed = RsbUtils.parseIntOrZero(pageSizeParam.evaluate(context));
                        if(pageSizeParsed > 0)
                            pageSize = pageSizeParsed;
                    }
                }
                paged = true;
            }
        }
        // pagesize alone also turns paging on: the page is read again and defaults to 1, and a
        // size that is not positive falls back to 10. For example, pagesize 25 without page gives
        // rows 1 to 25, and page 3 with pagesize 0 gives rows 21 to 30.
        if(pageSizeParam != null)
        {
            int parsed;
            String ps = "1";
            if(pageParam != null)
                ps = pageParam.evaluate(context);
            if(RsbUtils.isInteger(ps))
                pageNumber = RsbUtils.parseIntOrZero(ps);
            else
                pageNumber = 1;
            
            parsed = RsbUtils.parseIntOrZero(pageSizeParam.evaluate(context));
            if(parsed > 0)
                pageSize = parsed;
            else
                pageSize = DEFAULT_PAGE_SIZE;
            paged = true;
        }
        
        
        // Without a format attribute no formatter is fetched, and all three formatted writes do
        // nothing while formatter is null.
        if(formatParam != null)
        {
            formatter = context.getFeedFormatter(formatParam.evaluate(context));
        }
        
        context.pushSink(this);
        // Set right after the matching call, so a failure further down still leads to context.popSink()
        // in executeCall.
        sinkPushed = true;    
        // Fetched on each run; formatted writes need both this stream and a formatter.
        output = context.getOutputStream();
        
        // uniqueName derives this run's names from the _out and _meta bases, and executeCall
        // removes both names from the items afterwards.
        outKey = context.uniqueName(outVarName);

        outputSet = context.getDataSet(outKey);
        
        if (ignorePrefix != null) 
        {
            // ignoreprefix is a comma-separated list, and an empty result leaves the data set's
            // prefixes as they were.
            Vector v = RsbUtils.splitTokens(ignorePrefix, ",");
            if (v.size() > 0)
                outputSet.setIgnorePrefixes(v);
        }

        // outputSet is reset, then linked in order to magicAttrs, to the out item's set and, at
        // the end of this method, to the request data.
        outputSet.reset();
        outputSet.link(magicAttrs);
        metaKey = context.uniqueName(metaVarName);

        metaSet = context.getDataSet(metaKey);
        if (inputParam != null)
        {    
            Vector inputItems = RsbUtils.splitTokens(inputParam.evaluate(context), null);
            inputReference = new DataNode(getName() + " input_reference");
            DataNode tempItem;
            Vector cols;
            Vector col;
            String colName;
            // Items are visited from last to first, so for a column found in several items, the
            // values of the first-listed item are written last.
            for (int ii = inputItems.size() - 1; ii >= 0; ii--) 
            {
                tempItem = context.findItem((String) inputItems.elementAt(ii));
                // A named input item that cannot be found fails the call before the operation
                // runs.
                if (tempItem == null)
                    throw new TagException(getName(), "Item " + inputItems.elementAt(ii) + " used as an input item does not exist.", node);
                cols = tempItem.listNames("*", true);
                for (int jj = 0; jj < cols.size(); jj++) 
                {
                    colName = (String) cols.elementAt(jj);
                    col = tempItem.getValues(colName, true);
                    inputReference.setValues(colName, col);
                }
            }
        }
        else
        {
            // Without in, the operation gets a copy of the caller's inputs, which the query of its
            // url goes into (it went into the caller's, and a second call with the same query gave
            // every name two values).
            inputReference = new DataNode(getName() + " input_reference");
            inputReference.copyFrom(context.getRequestData(), true);
        }
        // While the call runs, the out name refers to outputSet, which is linked to the item's own
        // data set; executeCall puts itemSet back under that name at the end.
        if (itemParam != null) 
        {
            String itemName = RsbUtils.normalizeItemName(itemParam.evaluate(context));
            itemSet = context.getDataSet(itemName);
            outputSet.link(itemSet);
            context.getItems().put(itemName, outputSet);
        }
        if (metaParam != null) 
        {
            String itemName = RsbUtils.normalizeItemName(metaParam.evaluate(context));
            metaItem = context.getDataSet(itemName);
            metaSet.link(metaItem);
            context.getItems().put(itemName, metaSet);
        }
        if(feedKey != null || paged)
        {
            savedRows = new Vector();
            // The key joins feedKey, the op value and the request's query string, then it is
            // encoded and prefixed with a fixed in-memory cache scheme. For example, feedKey feed,
            // op list and query a=1 give feed/list?a=1 before encoding, and & is used instead of ?
            // when the key already holds a question mark.
            cacheKey = feedKey + "/" + opParam.evaluate(context);
            String qs = RsbUtils.buildQueryString(context.getRequestData());
                if(!qs.equals(""))
            {
                int index = cacheKey.indexOf('?');
                cacheKey += ((index ==-1) ? "?" : "&") + qs;

            }
            cacheKey = "rsbcache://local/mem/" + RsbUtils.encodeKey(cacheKey);
        }
        // Both branches above create inputReference, so input is pushed on every run that gets
        // this far.
        if(inputReference != null)
        {
            context.pushInput(inputReference);
            inputPushed= true;
        }
        if (outputSet != null) 
        {
            context.pushScope(outputSet);    
            scopePushed = true;
        }
        if (metaSet != null) 
        {
            context.pushMeta(metaSet);
            metaPushed = true;
        }
        outputSet.link(context.getRequestData());
    }
    
    /**
     * Hook called by executeCall before loading when paging is on; it does nothing here.
     */
    protected void onStart(RenderContext context)
    {
    }
    
    protected void loadItems(RenderContext context) throws RenderException
    {
        // Reads rows from a file cache instead of running the operation. The cache is built from
        // the folder of the source file and the op value, set to merge updates and keep a file,
        // pointed at the evaluated return path with the query appended, and refreshed before it is
        // read.
        FeedCache cache = new FeedCache(
            RsbUtils.parentPathOf(sourcePath),
            opParam.evaluate(context)
        );
        
        cache.updateMode = FeedCache.MODE_MERGE;
        cache.cacheMode = FeedCache.MODE_FILE;
        
        cache.cacheFile = RsbUtils.resolveTildePath(context, returnParam.evaluate(context));
        cache.appendQuery = true;
        
        cache.refresh(context);
        
        // Item 0 is skipped. Each item is copied into outputSet, passed to context.pushItem, then
        // cleared, so one node is reused for every row.
        for(int ii = 1; ii < cache.getItemCount(); ii++)
        {
            outputSet.copyFrom( cache.getItem(ii), false );
            context.pushItem(outputSet);
            outputSet.remove("*");
        }
    }

    
    @Override
    public void addChild(ElementNode child) throws TagException 
    {
        // Recognised children are detached, so runChildren and the generated children code skip
        // them, while all other children stay in the body. Handlers pile up in order, and a later
        // else, first or last child replaces an earlier one.
        if(child.handler instanceof ExceptionHandler) 
        {
            node.detachChild(child);
            handlers.addElement(child.handler);
        }
        else if(child.handler instanceof ElseTag)
        {
            node.detachChild(child);
            elseBlock = (ElseTag)child.handler;
        }
        else if(child.handler instanceof FirstBlockNode)
        {
            node.detachChild(child);
            
            // Extract and provide the first block to the outer loop
            firstBlock = (FirstBlockNode)child.handler;
        }
        else if(child.handler instanceof LastBlockNode)
        {
            node.detachChild(child);
            
            // Extracts and provides the last block to the outer loop
            lastBlock = (LastBlockNode)child.handler;
        }
        else if (child.handler instanceof FinallyBlock) 
        {
            // A second finally child is rejected, and the message uses the keyword names that
            // match this tag's own naming.
            if (finallyBlock != null)
                throw new TagException(
                    ScriptNames.keywordFor(getName(), "script"), 
                    ScriptNames.keywordFor(getName(), "finally") + " can not be repeated within a " + 
                        ScriptNames.keywordFor(getName(), "script") + " section.", node);
            else {
                finallyBlock = (FinallyBlock) child.handler;
                node.detachChild(child);
            }
        }
    }
    /**
     * Stores savedRows under cacheKey in context.savedFeeds and records cacheKey in the "_feeds" item.
     */
    protected void storeFeed(RenderContext context)
    {
        // Nothing is stored without feedKey, even when paging made savedRows; the _feeds entry is
        // keyed by the parsed item's full name.
        if(feedKey != null)
        {
            AttributeLookup attr = RsbUtils.parseItemName(feedKey);
            context.getDataSet("_feeds").setValue(attr.fullName, cacheKey);
            context.savedFeeds.put(cacheKey, savedRows);
        }
    }
    
    @Override
    public String getName() 
    {
        return tagName;
    }
    
    /**
     * Builds the call from plain strings instead of a parsed element. A null argument leaves its
     * parameter unset, none of the attribute checks run, node stays null, and save becomes feedKey
     * without being parsed.
     */
    public CallKeyword(
        String tagName,
        String opString,
        String inputItem,
        String outItem,
        String metaItem,
        String returnItem,
        String format,
        String save,
        String page,
        String ignoreprefix,
        String user,
        String authToken,
        String httpMethod,
        String password,
        String separator,
        String headers,
        String authType,
        String pageSize,
        String libName,
        String sourcePath,
        String proxyHost,
        String proxyPort,
        String proxyUser,
        String proxyPassword,
        String proxyAuthType,
        String proxySslType,
        boolean feedEnabled,
        String sslEnabledProtocols
    ) throws TagException 
    { 
        this.tagName = tagName;
        hasRows = false;
        handlers = new Vector();
        // metaParam defaults to _meta here as well, and a metaItem argument replaces it.
        metaParam = new DynamicContentCompiler("_meta", node);
        this.libName = libName;
        this.sourcePath = sourcePath;
        this.feedKey = save;
        this.feedEnabled = feedEnabled;
        if(opString != null)
            opParam = new DynamicContentCompiler(opString, null);
        if(inputItem != null)
            inputParam = new DynamicContentCompiler(inputItem, null);
        if(outItem != null)
            itemParam = new DynamicContentCompiler(outItem, null);
        if(metaItem != null)
            metaParam = new DynamicContentCompiler(metaItem, null);
        if(returnItem != null)
            returnParam = new DynamicContentCompiler(returnItem, null);
        if (format != null)
            formatParam = new DynamicContentCompiler(format, null);
        if(page != null)
            pageParam = new DynamicContentCompiler(page, null);
        if(ignoreprefix != null)
            this.ignorePrefix = ignoreprefix;
        if(user != null)
            userParam = new DynamicContentCompiler(user, null);
        if(authToken != null)
            authTokenParam = new DynamicContentCompiler(authToken, null);
        if(httpMethod != null)
            httpMethodParam = new DynamicContentCompiler(httpMethod, null);
        if(password != null)
            passwordParam = new DynamicContentCompiler(password, null);
        if (separator != null)
            separatorParam = new DynamicContentCompiler(separator, null);
        if(headers != null)
            headersParam = new DynamicContentCompiler(headers, null);
        if(pageSize != null)
            pageSizeParam = new DynamicContentCompiler(pageSize, null);
        if(authType != null)
            authTypeParam = new DynamicContentCompiler(authType, null);
        if(proxyHost != null)
            proxyHostParam = new DynamicContentCompiler(proxyHost, null);
        if(proxyPort != null)
            proxyPortParam = new DynamicContentCompiler(proxyPort, null);
        if(proxyUser != null)
            proxyUserParam = new DynamicContentCompiler(proxyUser, null);
        if(proxyPassword != null)
            proxyPasswordParam = new DynamicContentCompiler(proxyPassword, null);
        if(proxyAuthType != null)
            proxyAuthTypeParam = new DynamicContentCompiler(proxyAuthType, null);
        if(proxySslType != null)
            proxySslTypeParam = new DynamicContentCompiler(proxySslType, null);
        if(sslEnabledProtocols != null)
            sslProtocolsParam = new DynamicContentCompiler(sslEnabledProtocols, null);
    }
    

    
    /**
     *  Generates code for the call tag and its inner tags.
     *  @param cbw The code writer where the code needs to be written to.
     */
    @Override
    public void writeCode(CodeVisitor cbw) throws RenderException
    {
        // Writers of any other type get cbw.visitName(getName()).
        if(cbw instanceof CodeWriter)
        {
            // CodeWriter is tested first, so a writer that is more than one of these types gets
            // Java output.
            generateJava((CodeWriter)cbw);
        }
        else if(cbw instanceof CSharpWriter)
        {
            emitCSharpCall((CSharpWriter)cbw);
        }
        else if(cbw instanceof ScriptWriter)
        {
            emitScriptCall((ScriptWriter)cbw);        
        }
        else
        {
            cbw.visitName(getName());
        }
    }
    private void generateJava(CodeWriter cbw) throws RenderException
    {
        // node is null for the second constructor, so no location line is written then.
        if(node != null)
        {
            cbw.writeLocation(node).newLine();
        }
        cbw.write("RSBCallKeyWord.Exec(");
        // After a leading class name, the arguments follow the second constructor's parameter
        // order: tag name, op, in, out, meta, return, format, save key, page and the rest, with
        // the working directory and the file being parsed given as call expressions.
        cbw.writeArguments("RSBCallKeyWord", getName(), opParam, inputParam, itemParam, metaParam, returnParam, formatParam, feedKey, pageParam, ignorePrefix, userParam, authTokenParam, httpMethodParam, passwordParam, separatorParam, headersParam, authTypeParam, pageSizeParam, "getWorkingDirectory()", "getFileBeingParsed()", proxyHostParam, proxyPortParam, proxyUserParam, proxyPasswordParam, proxyAuthTypeParam, proxySslTypeParam, feedEnabled, sslProtocolsParam);
    
        // Execute the child items
        Vector children = node.getChildren();
        Enumeration childEnum;
        // Any first, last, else, handler or remaining body child opens a block with five slots in
        // a fixed order: first, children, last, else and exception handling. An empty slot gets
        // the null placeholder text instead.
        if(firstBlock != null || children.size() > 0 || lastBlock != null || elseBlock != null || handlers.size() > 0)
        {
            cbw.startLine(1).write("/*@*/) {/*@*/").newLine().indent();
            // If the first tag exist, call it.
                if(firstBlock != null)
                {
                    cbw.write("/*@*/protected void execFirst/*@*//*#, delegate#*/(RSBIntContext ").write(cbw.contextVariable()).write(") throws RSBException {").newLine().indent();
                    firstBlock.writeCode(cbw);
                    cbw.unindent().write("}").newLine();
                cbw.endBlock();
                }
                else
                {
                    cbw.write("/*#, null#*/");
                }
            if(children.size() > 0)
            {

                // Only children still attached after addChild are written, and a child without a
                // handler writes nothing.
                cbw.write("/*@*/protected void execChildren/*@*//*#, delegate#*/(RSBIntContext ").write(cbw.contextVariable()).write(") throws RSBException {").newLine().indent();
                for(childEnum = children.elements(); childEnum.hasMoreElements();)
                {
                    KeywordHandler child = (KeywordHandler) ((ElementNode)childEnum.nextElement()).handler;
                    if(child != null)
                        child.writeCode(cbw);
                    

                }
                cbw.unindent().write("}").newLine();
                cbw.endBlock();
            }
            else
            {
                cbw.write("/*#, null#*/");
            }
                if(lastBlock != null)
                {

                    cbw.write("/*@*/protected void execLast/*@*//*#, delegate#*/(RSBIntContext ").write(cbw.contextVariable()).write(") throws RSBException {").newLine().indent();
                    lastBlock.writeCode(cbw);
                    cbw.unindent().write("}").newLine();
                    cbw.endBlock();
                }
                else
                {
                    cbw.write("/*#, null#*/");
                }
            if(elseBlock != null)
            {
                cbw.write("/*@*/protected void execElse/*@*//*#, delegate#*/(RSBIntContext ").write(cbw.contextVariable()).write(") throws RSBException {").newLine().indent();
                elseBlock.writeCode(cbw);
                cbw.unindent().write("}").newLine();
                cbw.endBlock();

            }
            else
            {
                cbw.write("/*#, null#*/");
            }
            if(handlers.size() > 0)
            {
                // The generated method declares caughtEx as false and returns it after the
                // handlers' own code, which sits between conditional marker lines; both variable
                // names are released afterwards so later code can reuse them.
                cbw.write("/*@*/protected boolean processException/*@*//*#, delegate#*/(RSBException " + cbw.newVariable("exr") + ", RSBIntContext ").write(cbw.contextVariable()).write(") throws RSBException {").newLine().indent();
                cbw.write("boolean ").write(cbw.newVariable("caughtEx")).write(" = false").endStatement();
                cbw.write("/*##if !OFFICE365#*/").newLine();
                for(int ii = 0; ii < handlers.size(); ii++)
                {
                    ((ExceptionHandler) handlers.elementAt(ii)).writeCode(cbw);
                }
                cbw.write("/*##endif#*/").newLine();
                cbw.write("return ").write(cbw.variable("caughtEx")).endStatement();
                cbw.unindent().write("}").newLine().newLine();
                cbw.releaseVariable("caughtEx");
                cbw.releaseVariable("exr");
                cbw.endBlock();
            }
            else
            {
                    cbw.write("/*#, null#*/");
            }
            cbw.unindent().write("/*@*/}/*@*//*#)#*/"); 
        }
        else
        {
            // With nothing to put in a block, one line carries all five null placeholders.
            cbw.startLine(1).write("/*#, null, null, null, null, null#*/)");
        }
        // Both branches close the call with the context argument.
        cbw.write(", ").writeContext().write(")").endStatement();
    }
    private void emitCSharpCall(CSharpWriter cbw) throws RenderException
    {
        // When opParam.hasDynamicContent() is false, opParam.evaluate(null) is written as a quoted string. Otherwise the
        // op expression is wrapped in Eval.
        if(!opParam.hasDynamicContent())
        {
            // Example: a static op list with the feed enabled gives the context name followed by
            // .Call("list", true), the boolean text being lowercased.
            cbw.write(cbw.getContextName()).write(".Call(\"").write(opParam.evaluate(null)).write(("\", " + feedEnabled).toLowerCase()).write(")").endStatement();
        }
        else
        {
            cbw.write(cbw.getContextName()).write(".Call(").write(cbw.getContextName()).write(".Eval(").writeQuoted(opParam.toString()).write(("), " + feedEnabled).toLowerCase()).write(")").endStatement();
        }
    }
  
    private void emitScriptCall(ScriptWriter cbw) throws RenderException
    {
        // Same as the C# form, but written with lowercase call and eval names.
        if(!opParam.hasDynamicContent())
        {
            cbw.write(cbw.getContextName()).write(".call(\"").write(opParam.evaluate(null)).write(("\", " + feedEnabled).toLowerCase()).write(")").endStatement();
        }
        else
        {
            cbw.write(cbw.getContextName()).write(".call(").write(cbw.getContextName()).write(".eval(").writeQuoted(opParam.toString()).write(("), " + feedEnabled).toLowerCase()).write(")").endStatement();
        }
    }
}
