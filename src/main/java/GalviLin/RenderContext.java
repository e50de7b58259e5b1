package GalviLin;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;

/**
 * The state of one running request: the output stream its text goes to, the items by name
 * (_input holds the request's inputs), the keywords and scopes running, and the request state
 * shared with nested scripts (flags).
 */
public class RenderContext {
	public FeatureFlags flags = new FeatureFlags();
	/** A second stream that print copies its text to when asked (printtofeed); may be null. */
	public OutputStream feedStream;
	public ExecutionOptions options;
	public RenderLogger logger = new RenderLogger();
	/** The handler of the runtime serving the request; the _log item writes to its log. */
	public RequestHandler handler;
	ConnectorRuntime runtime;
	FormatDispatcher dispatcher;
	/** Bits of the kind of request; 8 is a request not made over HTTP. */
	int mode;
	private OutputStream output;
	private Hashtable items = new Hashtable();
	private DataNode data = new DataNode("_data");
	private Stack executing = new Stack();
	private Stack scopes = new Stack();
	private Stack outputs = new Stack();
	private Stack metas = new Stack();
	private Stack inputs = new Stack();
	private Stack sinks = new Stack();
	private Stack auths = new Stack();
	private int location;
	private Throwable reported;
	private DataNode pendingItem = new DataNode();

	public RenderContext(ConnectorRuntime runtime, FormatDispatcher dispatcher, OutputStream output,
			OutputStream feedStream, ExecutionOptions options, int mode) {
		this.runtime = runtime;
		this.dispatcher = dispatcher;
		this.output = output;
		this.feedStream = feedStream;
		this.options = options;
		this.mode = mode;
		this.handler = runtime == null ? null : runtime.getHandler();
		items.put(LogEntries.LOG_NAME, new LogEntries(this));
	}

	public OutputStream getOutputStream() {
		return output;
	}

	/**
	 * The stream the keywords' text goes to from now on; push captures its body this way.
	 */
	public void setOutputStream(OutputStream output) {
		this.output = output;
	}

	/**
	 * The source line of the keyword about to run; errors are reported at it.
	 */
	public void setLocation(int location) {
		this.location = location;
	}

	/**
	 * Marks the keyword as running; a script section is also pushed on flags.elements.
	 */
	public void enter(KeywordHandler element) {
		executing.push(element);
		if (element instanceof ScriptElement) {
			flags.elements.push(element);
		}
	}

	/**
	 * Ends the run of the keyword entered last.
	 */
	public void exit(KeywordHandler element) {
		if (!executing.isEmpty() && executing.peek() == element) {
			executing.pop();
		}
		if (!flags.elements.isEmpty() && flags.elements.peek() == element) {
			flags.elements.pop();
		}
	}

	/**
	 * Each keyword reports the failure it passes on; the innermost report of a failure is logged
	 * with the keyword and line. Control signals (skip, break, continue) are not failures.
	 */
	public void reportError(KeywordHandler element, OperationException error) {
		if (error == reported || error instanceof SkipException || error instanceof ContinueSignal) {
			return;
		}
		reported = error;
		logger.error(element.getName() + " failed at line " + location + ": " + CodedException.messageOf(error), null);
	}

	/**
	 * Pushes the item a section runs in; null when it has none of its own.
	 */
	public void pushScope(DataNode scope) {
		scopes.push(scope);
	}

	public void popScope() {
		if (!scopes.isEmpty()) {
			scopes.pop();
		}
	}

	/**
	 * The item bare names ([name]) are read from: the innermost scope item, else _input.
	 */
	public DataNode getCurrentItem() {
		for (int i = scopes.size() - 1; i >= 0; i--) {
			if (scopes.elementAt(i) != null) {
				return (DataNode) scopes.elementAt(i);
			}
		}
		return getRequestData();
	}

	/**
	 * The item of that name, or null when the request has none.
	 */
	public DataNode findItem(String name) {
		return (DataNode) items.get(name.toLowerCase());
	}

	/**
	 * The name made of the prefix and the lowest number from 1 up that no item has yet
	 * ("_enum1").
	 */
	public String uniqueName(String prefix) {
		int n = 1;
		while (findItem(prefix + n) != null) {
			n++;
		}
		return prefix + n;
	}

	/**
	 * The item of that name, made empty when the request has none yet.
	 */
	public DataNode getDataSet(String name) {
		DataNode item = findItem(name);
		if (item == null) {
			item = new DataNode(name);
			items.put(name.toLowerCase(), item);
		}
		return item;
	}

	/**
	 * The request's inputs: the _input item, filled from the query string and form.
	 */
	public DataNode getRequestData() {
		return getDataSet("_input");
	}

	/**
	 * Facts of the request (data:httpmethod, data:useragent); its namespaces are those the
	 * running script declares.
	 */
	public DataNode getData() {
		return data;
	}

	/**
	 * Emits the item: to the sink on top (the call running the operation that emits it), else to
	 * the request's output format. While a sink takes an item, the items it emits (a call's body
	 * pushing) go to the sink below it.
	 */
	public void pushItem(DataNode item) {
		if (!sinks.isEmpty()) {
			RowSink sink = (RowSink) sinks.pop();
			try {
				sink.addItem(this, item);
			} finally {
				sinks.push(sink);
			}
			return;
		}
		dispatcher.writeItem(this, item);
	}

	/**
	 * The meta item of the items emitted until the matching popMeta.
	 */
	public void pushMeta(DataNode meta) {
		metas.push(meta);
	}

	public void popMeta() {
		if (!metas.isEmpty()) {
			metas.pop();
		}
	}

	/**
	 * Runs the script or resource at the path (relative to the scripts folder) in this request
	 * (see executeOperation).
	 */
	public void execute(String path, DataSet input, RowSink sink, DataSet meta, DataSet params) throws RenderException {
		executeOperation(RsbUtils.resolveResource(this, flags.basePath, path), input, sink, meta, params);
	}

	/**
	 * Runs the operation in this request with the input as its inputs (_input) and the params
	 * (odata:*, ...) set on the feed's channel item that the operation's info reads; the meta
	 * item, when given, is the header of its items. The items it emits go to the sink when one is
	 * given, else to the output format.
	 */
	public void executeOperation(Operation operation, DataSet input, RowSink sink, DataSet meta, DataSet params) throws RenderException {
		DataNode in = new DataNode("_input");
		if (input != null) {
			in.copyFrom(input, false);
		}
		if (params != null && params != getChannelItem()) {
			getChannelItem().copyFrom(params, false);
		}
		pushInput(in);
		// Its bare names ([who], if attr="who") read these inputs, as in a request of its own.
		DataNode scope = new DataNode("_input");
		scope.link(in);
		pushScope(scope);
		if (meta != null) {
			pushMeta((DataNode) meta);
		}
		if (sink != null) {
			pushSink(sink);
		}
		try {
			operation.load(this, false);
		} finally {
			if (sink != null) {
				popSink();
			}
			if (meta != null) {
				popMeta();
			}
			popScope();
			popInput();
		}
	}

	/**
	 * The operation the host attached to the request under the name ("op:" and a script path),
	 * or null.
	 */
	public Object findOperation(String name) {
		return attributes.get(name);
	}

	/**
	 * The items by their lower-cased names; a call binds its out and meta names here while it
	 * runs.
	 */
	public Hashtable getItems() {
		return items;
	}

	/**
	 * The context's scratch item, filled by whoever emits an item or builds one.
	 */
	public DataNode getPendingItem() {
		return pendingItem;
	}

	/**
	 * The server service of that name: "file.service" gives the local file system, "connection"
	 * the default database (RsbUtils.getDefaultConnection: the JNDI name or APP_DB) or null when
	 * there is none; others are null.
	 */
	public Object getService(String name) {
		if ("connection".equals(name)) {
			java.sql.Connection connection = RsbUtils.getDefaultConnection();
			try {
				return connection == null ? null : new DbConnection(connection);
			} catch (java.sql.SQLException e) {
				throw new RenderException("DatabaseConnection", CodedException.messageOf(e), e);
			}
		}
		return "file.service".equals(name) ? new FileSystem(this) : null;
	}

	/**
	 * The folders relative script paths start from, innermost on top; the request's scripts
	 * folder is at the bottom.
	 */
	public Stack<String> pathStack = new Stack<String>();
	/** The folders of disk feed caches (rsbcache://local/disk/...), innermost on top. */
	public Stack baseDirs = new Stack();
	/** The feeds saved by call, by their rsbcache://local/mem/ url: a Vector of items, header first. */
	public Hashtable savedFeeds = new Hashtable();
	/** Script source by path; a script held here is run instead of the file of that path. */
	public Hashtable sources = new Hashtable();
	/** Resolves the names the running script calls through the libraries it imported; null for none. */
	public ObjectResolver resolver;
	/** Named objects the host attached to the request; a child request is given the same table. */
	public Hashtable attributes = new Hashtable();
	private OutputFlags outputFlags = new OutputFlags();

	public OutputFlags getOutputFlags() {
		return outputFlags;
	}

	/**
	 * The script source held for the path, or null.
	 */
	public String findSource(String path) {
		return path == null ? null : (String) sources.get(path);
	}

	/**
	 * The item of that name seen as a row ("_httpheaders": the response headers), or null when
	 * the request has no such item.
	 */
	public Property getProperty(String name) {
		DataNode item = findItem(name);
		return item == null ? null : new Property(item);
	}

	/**
	 * The operation libraries of the runtime.
	 */
	public LibraryRegistry getOperations() {
		return runtime.getConnection();
	}

	/**
	 * The parsed script of the runtime's libraries registered under the name ("a.b" is the script
	 * a/b.rsb of the scripts folder), or null.
	 */
	public OperationEntry getOperationEntry(String name) {
		ResolvedObject found = getOperations().lookup(name, 5);
		return found == null || found.getPath() == null ? null
				: RsbUtils.openScriptItem(this, found.getPath(), RsbUtils.parentPathOf(found.getPath()));
	}

	/**
	 * The request this context serves, as the operations it calls see it.
	 */
	public ServerRequest getServerRequest() {
		return new ServerRequest(this);
	}

	/**
	 * A context for a nested request that shares this one's output flags.
	 */
	public RenderContext createChild(ServerRequest request, OutputFlags outputFlags, Hashtable attributes) {
		RenderContext parent = request.getRenderContext();
		RenderContext child = parent.createChild((KeywordHandler) null, parent.getOutputStream());
		child.outputFlags = outputFlags;
		child.attributes = attributes;
		return child;
	}

	/**
	 * A context for a template the caller renders: its text goes to the output, its items where
	 * this context sends them; it shares this one's request state (flags), saved feeds, sources,
	 * imports and output flags, and starts with no items of its own.
	 */
	public RenderContext createChild(KeywordHandler caller, OutputStream output) {
		RenderContext child = new RenderContext(runtime, dispatcher, output, feedStream, options, mode);
		child.flags = flags;
		child.logger = logger;
		child.data = data;
		child.sinks = sinks;
		child.pathStack = pathStack;
		child.baseDirs = baseDirs;
		child.savedFeeds = savedFeeds;
		child.sources = sources;
		child.attributes = attributes;
		child.resolver = resolver;
		child.outputFlags = outputFlags;
		return child;
	}

	/** Objects of the request by name; a background run gets those the options' sharedNames list. */
	public Hashtable sharedObjects = new Hashtable();
	/** Values the host keeps for the request; a derived context is given the same table. */
	public Hashtable environment = new Hashtable();
	/** Where the host collects the request's results; a derived context is given the same. */
	public Object resultHolder;

	/**
	 * A context for running an operation in the background: its items go to the sink, its text
	 * nowhere; it has a copy of this one's request state, the environment and attributes given,
	 * and the variables (may be null) as its inputs.
	 */
	public RenderContext derive(RowSink sink, Hashtable environment, Hashtable attributes, DataSet variables) {
		RenderContext child = createChild((KeywordHandler) null, OutputStream.nullOutputStream());
		child.flags = FeatureFlags.copy(flags);
		child.sinks = new Stack();
		child.sinks.push(sink);
		child.environment = environment;
		child.attributes = attributes;
		if (variables != null) {
			child.items.put("_input", DataNode.copy(variables, false));
		}
		return child;
	}

	/**
	 * Runs the operation with the input (null: this context's inputs); its items go where this
	 * context sends them.
	 */
	public void execute(Operation operation, DataSet input) {
		if (input != null) {
			pushInput(DataNode.copy(input, false));
		}
		try {
			operation.load(this, false);
		} finally {
			if (input != null) {
				popInput();
			}
		}
	}

	/**
	 * Runs the operation the name resolves to from the scripts folder (RsbUtils.resolveResource).
	 */
	public void executeByName(String name, DataSet input) {
		execute(RsbUtils.resolveResource(this, flags.basePath, name), input);
	}

	/**
	 * The header node of the feed being read (the meta item on top, else the request's channel):
	 * the channel of a replayed feed goes here.
	 */
	public DataNode getInfoNode() {
		return metas.isEmpty() ? getChannelItem() : (DataNode) metas.peek();
	}

	/**
	 * Makes the item the request's inputs (_input) until the matching popInput: the inputs of an
	 * operation a call runs, or the row a call's body runs on.
	 */
	public void pushInput(DataNode input) {
		inputs.push(getRequestData());
		items.put("_input", input);
	}

	public void popInput() {
		if (!inputs.isEmpty()) {
			items.put("_input", inputs.pop());
		}
	}

	/**
	 * Pushes the item a running keyword writes its entry data to (enum's _value, _index ...).
	 */
	public void pushOutput(DataNode output) {
		outputs.push(output);
	}

	public void popOutput() {
		if (!outputs.isEmpty()) {
			outputs.pop();
		}
	}

	/**
	 * Items emitted while the sink is on top go to it instead of the output format.
	 */
	public void pushSink(RowSink sink) {
		sinks.push(sink);
	}

	public void popSink() {
		if (!sinks.isEmpty()) {
			sinks.pop();
		}
	}

	/**
	 * The credentials and connection settings of the call running, for the operation it runs.
	 */
	public void pushAuth(AuthInfo auth) {
		auths.push(auth);
	}

	public void popAuth() {
		if (!auths.isEmpty()) {
			auths.pop();
		}
	}

	/**
	 * The credentials and connection settings of the innermost call running, for the operation
	 * it runs (an http feed reads them); null outside a call.
	 */
	public AuthInfo getAuthInfo() {
		return auths.isEmpty() ? null : (AuthInfo) auths.peek();
	}

	/**
	 * The feed's own attributes (rss:title, rss:description, rss:link, _opname of the operation
	 * whose info describes the feed), which renderers write as the channel.
	 */
	public DataNode getChannelItem() {
		return getDataSet("_channel");
	}

	/**
	 * Whether the bit is set in the request's mode (8: not an HTTP request).
	 */
	public boolean hasFlag(int flag) {
		return (mode & flag) != 0;
	}

	private OperationRegistry formatters;

	/**
	 * The result of the public static method of that name of the class ([ns.func(args)] calls
	 * ns.ns), given the arguments as Strings or as one String[].
	 */
	public Object evaluateFunction(String className, String function, String[] args) throws Exception {
		Class type;
		try {
			type = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new RenderException("rsb:format", "No class " + className + " of static functions was found.");
		}
		java.lang.reflect.Method[] methods = type.getMethods();
		int count = args == null ? 0 : args.length;
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if (!methods[i].getName().equalsIgnoreCase(function) || !java.lang.reflect.Modifier.isStatic(methods[i].getModifiers())) {
				continue;
			}
			if (types.length == 1 && types[0] == String[].class) {
				return methods[i].invoke(null, new Object[] { args == null ? new String[0] : args });
			}
			boolean allText = types.length == count;
			for (int j = 0; allText && j < count; j++) {
				allText = types[j] == String.class;
			}
			if (allText) {
				return methods[i].invoke(null, (Object[]) args);
			}
		}
		throw new RenderException("rsb:format", "The class " + className + " has no static function " + function + " of " + count + " text arguments.");
	}

	/**
	 * The custom feed formatter of that name; a RenderException when there is none.
	 */
	public Formatter getFeedFormatter(String name) {
		return (Formatter) getFormatters().createFormatter(name, OperationRegistry.FEED_FORMATTER);
	}

	/**
	 * The attribute formatter of that name; a RenderException when there is none.
	 */
	public AttributeFormatter getAttributeFormatter(String name) {
		return (AttributeFormatter) getFormatters().createFormatter(name, OperationRegistry.ATTRIBUTE_FORMATTER);
	}

	/**
	 * The item formatter of that name; a RenderException when there is none.
	 */
	public ItemFormatter getItemFormatter(String name) {
		return (ItemFormatter) getFormatters().createFormatter(name, OperationRegistry.ITEM_FORMATTER);
	}

	private OperationRegistry getFormatters() {
		if (formatters == null) {
			formatters = new OperationRegistry();
			formatters.initialize(this);
		}
		return formatters;
	}
}
