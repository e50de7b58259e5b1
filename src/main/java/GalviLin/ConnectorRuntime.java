/*
 * Builds the request plumbing for one base URL and script path, and holds settings and a registry
 * that every instance shares through static fields. The constructor reads settings through a
 * ValueResolver keyed on the base URL and writes them into static fields, so the most recently
 * built runtime decides them for all. createRequest wraps a new RenderContext in a ServerRequest.
 * The static bind, apply and process methods then fill that request's "_input" data set, and each
 * one ends with setRequestMeta so the query string matches the latest input. register, indexOf,
 * getParams, setResultAt and getResult share three parallel static vectors that use the same index
 * for one registration.
 */
package GalviLin;

import java.io.File;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ConnectorRuntime {
    /**
     * Serves as the fallback for missing settings and as the value that turns PATH_OPERATION and
     * DATABASE_OPERATION off.
     */
    static final String EMPTY = "";
    static final String CACHE_EXTENSION = ".cache";
    static final String CACHE_MODE = "x";
    static final String LOCAL_CACHE_PREFIX = "rsbcache://local/";
    public static final String VERSION = "v2";
    static final String INVALID_UNDEFINED_SNO = "INVALID_UNDEFINED_SNO";

    public static final String NS_OPS = "http://www.ops-namespace.example/ns?RsbOps/" + VERSION + "/";
    public static final String NS_ANONYMOUS = NS_OPS + "anonymous/";

    /**
     * Static, so each new runtime overwrites it for all instances; the constructor sets it to true
     * when the platform is google_app_engine, even if use_native_java_caller says otherwise.
     */
    public static boolean useNativeJavaCaller = false;

    public static String defaultProxyServer = "";
    public static String defaultProxyPort = "";
    public static String defaultProxyUser = "";
    public static String defaultProxyPassword = "";

    public static String defaultProxySsl = "";
    public static String defaultProxyAuthScheme = "";
    public static String defaultProxyAuto = "";
    public static String defaultSslProtocols = "";
    public static String defaultManagedSecurity = "";

    /**
     * Starts as true, and the constructor changes it only when the
     * parse_querystring_for_post_request setting is not blank.
     */
    public static boolean parseQuerystringForPost = true;

    /**
     * Names of the operations that map request paths to scripts and that serve database://
     * scripts; "" turns the lookup off.
     */
    public static String PATH_OPERATION = EMPTY;
    public static String DATABASE_OPERATION = EMPTY;

    private static Set seenKeys = null;

    private File[] files = null;

    public static String platform = "Java";

    private String baseUrl = null;
    private String path = null;
    private RequestHandler handler = null;
    private ServerContext context = null;
    /**
     * Starts as the INVALID_UNDEFINED_SNO marker and is copied into each request's
     * flags.serialNumber by createRequest.
     */
    private String undefinedSno  = INVALID_UNDEFINED_SNO;
    private int sequence = 0;
    private LibraryRegistry connection = null;

                  /**
                   * Shared by every instance and exposed directly through getCache.
                   */
                  private static Hashtable cache = new Hashtable();

                  /**
                   * Entry i of each vector belongs to the same registration: register appends to
                   * all three together and reset replaces all three together, which keeps the
                   * indexes aligned.
                   */
                  private static Vector registeredTypes = new Vector();
                  private static Vector registeredParams = new Vector();
                  private static Vector registeredResults = new Vector();

    public ConnectorRuntime(String baseUrl, String path)
                  throws OperationException {

        // A null base URL becomes "", so the resolvers and flags.baseUrl never receive null.
        if (baseUrl == null)
            this.baseUrl = EMPTY;
        else
            this.baseUrl = baseUrl;

        this.path = path;

        ValueResolver resolver = new ValueResolver(this.baseUrl);

        // The order matters because each object takes the one built before it: the context takes
        // this runtime, the handler takes the context, and the registry takes the path and the
        // handler.
        context = new ServerContext(this);

        handler = new RequestHandler(context);

        connection = new LibraryRegistryImpl(this.path, handler);

        // The resolved value wins over the OutputFlags default; only a case-insensitive "true"
        // enables the caller, so null or any other text gives false.
        useNativeJavaCaller = "true".equalsIgnoreCase(StringUtils.valueOrDefault(resolver.get("use_native_java_caller"), OutputFlags.defaultFor("use_native_java_caller")));

        // The operation that gives the source of database:// scripts; without the setting they
        // are off.
        DATABASE_OPERATION = StringUtils.valueOrDefault(resolver.get("database_operation"), EMPTY);

        // This runs after use_native_java_caller is read, so the google_app_engine check can force
        // the native caller on whatever that setting said.
        String str = StringUtils.valueOrDefault(resolver.get("platform"), OutputFlags.defaultFor("platform"));
        if (str != null) {
            if (str.equalsIgnoreCase("google_app_engine")) {
                useNativeJavaCaller = true;
            }
            platform = str;
        }

        str = StringUtils.valueOrDefault(resolver.get("use_managed_security_api"), OutputFlags.defaultFor("use_managed_security_api"));
        // The parsed value is negated: "true" calls setEnabled(false), while "false" or text that
        // does not parse (default false) calls setEnabled(true).
        if (!StringUtils.isBlank(str))
            SecurityConfig.setEnabled(!StringUtils.toBooleanOrDefault(str, false));

        str = StringUtils.valueOrDefault(resolver.get("parse_querystring_for_post_request"), OutputFlags.defaultFor("parse_querystring_for_post_request"));
        // A blank value keeps the current setting; text that does not parse falls back to true.
        if (!StringUtils.isBlank(str))
            parseQuerystringForPost = StringUtils.toBooleanOrDefault(str, true);
    }

    public LibraryRegistry getConnection() {
        return connection;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getPath() {
        return path;
    }

    public RequestHandler getHandler() {
        return handler;
    }

    public ServerContext getContext() {
        return context;
    }

    /**
     * Mode 8 skips reading the current HTTP request. The request path seeds flags.basePath,
     * pathStack and baseDirs, and proxy and SSL settings are copied only when the resolver has
     * them.
     */
    public Request createRequest(FormatDispatcher dispatcher,
                          OutputStream output,
                          OutputStream secondaryOutput,
                          ExecutionOptions options,
                  int mode
    ) {

        String method = null;
        String headerMethod = null;
        RenderContext context = new RenderContext(this, dispatcher, output, secondaryOutput, options, mode);
        HttpResponse currentRes = RequestHolder.getCurrent();
        // HTTP method and user-agent data are filled in only when a current response with request
        // info exists and the mode is not 8.
        if  (currentRes != null && currentRes.getRequestInfo() != null && mode != 8) {
            ConnectorRuntime.setRequestMeta(context);
            method = currentRes.getRequestInfo().getMethod().toLowerCase();
            headerMethod = currentRes.getRequestInfo().getHeader("X-HTTP-Method");
            // A POST with an X-HTTP-Method header reports the header's method, so POST with
            // "X-HTTP-Method: PUT" stores "put"; every other request stores its own lowercased
            // method.
            if (method.equalsIgnoreCase("post") && headerMethod != null)
                context.getData().setValue("data:httpmethod", headerMethod.toLowerCase());
            else
                context.getData().setValue("data:httpmethod", method.toLowerCase());

            // The method variable is reused here to hold the User-Agent header.
            method = currentRes.getRequestInfo().getHeader("User-Agent");
            if (method != null)
                context.getData().setValue("data:useragent", method.toLowerCase());     
        }

        context.flags.basePath = path;
        context.pathStack.push(path);
        context.baseDirs.push(path);

        ValueResolver resolver = new ValueResolver(baseUrl);

        // Each proxy flag is overwritten only when the resolver returns non-null; a missing
        // setting leaves the value the RenderContext flags already hold.
        method = resolver.get("proxy_server");
        if (method != null) {
            context.flags.proxyServer = method;
        }

        method = resolver.get("proxy_port");
        if (method != null) {
            context.flags.proxyPort = method;
        }

        method = resolver.get("proxy_user");
        if (method != null) {
            context.flags.proxyUser = method;
        }

        method = resolver.get("proxy_password");
        if (method != null) {
            context.flags.proxyPassword = method;
        }

        method = resolver.get("proxy_ssl");
        if (method != null) {
            context.flags.proxySsl = method;
        }

        method = resolver.get("proxy_authscheme");
        if (method != null) {
            context.flags.proxyAuthScheme = method;
        }

        method = resolver.get("proxy_auto");
        if (method != null) {
            context.flags.proxyAuto = method;
        }

        method = resolver.get("ssl_enabled_protocols");
        if (method != null) {
            // The protocol list goes through RsbUtils.parseSslProtocols instead of being copied as
            // a string.
            context.flags.sslEnabledProtocols = RsbUtils.parseSslProtocols(method);
        }

        context.flags.baseUrl = baseUrl;

        context.flags.serialNumber = undefinedSno;

        return new ServerRequest(context);

    }

    private static void setRequestMeta(RenderContext context) {

        String queryString = RsbUtils.buildQueryString(context.getRequestData());
        context.getData().setValue("rss:link", RsbUtils.getServerRootUrl() + "?@html");
        context.flags.queryString = queryString;

    }

    /**
     * The request must be a ServerRequest, or the cast throws ClassCastException.
     */
    public static void bindInput(Request request, Map params)
                  throws OperationException {

        bindParameters(((ServerRequest)request).getRenderContext(), params);

    }

    public static void bindParameters(RenderContext context, Map params)
                  throws OperationException {

        DataSet input = context.getDataSet("_input");

        if (params != null) {
            for (Enumerator i = CoreUtils.keyEnumeration(params); i.hasNext();) {
                String key = (String)i.next();
                Object value = CoreUtils.getValue(params, key);
                // Keys that parse as item names are kept as given; all other keys are normalized
                // first.
                Object itemName = RsbUtils.parseItemName(key);
                if (itemName == null)
                    key = StringUtils.normalizeKey(key);
                // A String value is set once; a List sets each element under key + "#", and each
                // element must be a String or the cast fails; values of other types are skipped.
                if (value instanceof String) {
                    input.setValue(key, (String)value);
                } else if (value instanceof List) {
                    List values =  (List)value;
                    for (Iterator j = values.iterator(); j.hasNext();)
                        input.setValue(key + "#", (String)j.next());
                }
            }
        }

        setRequestMeta(context);

    }

    public static void bindInputRecord(Request request,ResultPage record)
                  throws OperationException {

        RenderContext context = ((ServerRequest)request).getRenderContext();

        DataSet input = context.getDataSet("_input");

        // The record must be a DataWrapper, and its data set is copied into "_input".
        input.copyFrom(((DataWrapper)record).getDataSet(), false);

        setRequestMeta(context);

    }

    public static void applyRequestFormat(Request request,RequestSpec prs,boolean returnDocument)
                  throws OperationException {

        RenderContext context = ((ServerRequest)request).getRenderContext();

        new FormatRequestBuilder().apply(context, prs,returnDocument);

        RsbUtils.addServerHeader(context.getDataSet("_input"));

    }

    public static void processRequest(Request request,RequestSpec pRS)
                  throws OperationException {

        RenderContext context = ((ServerRequest)request).getRenderContext();
        boolean found = false;

        String[] tags = pRS.getTags();
        // The scan stops at the first tag containing "@soap"; null tags or no match selects the
        // plain handler.
        for (int i = 0; found == false && tags != null && i < tags.length; i++) {
            found = tags[i].contains("@soap");
        }

        (found ? new SoapRequestHandler() : new PlainRequestHandler()).apply(context, pRS);

        RsbUtils.addServerHeader(context.getDataSet("_input"));

        // Copies "up_"-prefixed fields to their names without the prefix.
        if (context.flags.passUploadFields) {

            DataSet input = context.getRequestData();
            // Each "up_" field is also stored under its name without the first three characters,
            // so the value of "up_file" is copied to "file" and the original stays.
            Vector uploadFields = input.listNames("up_*", false);
            String k, v;

            for (int i = 0; i < uploadFields.size(); i++) {
                k = (String)uploadFields.get(i);
                v = input.getValue(k, false);
                input.setValue(k.substring(3), v);
            }

        }

        setRequestMeta(context);

    }

    /**
     * After release, getContext and getHandler return null; a second call skips context.release
     * because the context is already null.
     */
    public void release() {

        if (context != null)
            context.release();

        context = null;

        handler = null;

    }

    @Override
    public void finalize()
                  throws Throwable {

        release();
        super.finalize();

    }

    public static Hashtable getCache() {
       return cache;
    }

    /**
     * A null operation is ignored; otherwise the operation and its pages are appended, and the
     * result slot starts as null.
     */
    public static void register(Operation ormOperation, ResultPage[] resultPages) {
      if (ormOperation != null){
        registeredTypes.add(ormOperation);
        registeredParams.add(resultPages);
        registeredResults.add(null);
      }
    }

    public static void reset() {
      registeredTypes = new Vector();
      registeredParams = new Vector();
      registeredResults = new Vector();
    }

    /**
     * Matches on the exact runtime class and scans every entry, so it returns the index of the
     * last matching registration, or -1 when there is none.
     */
    public static int indexOf(Operation ormOperation) {
      int index = -1;
      Operation storedType;
      for (int i = 0; i < registeredTypes.size(); i++) {
        storedType = (Operation)registeredTypes.get(i);
        if (ormOperation.getClass() == storedType.getClass()) {
          index = i;
        }
      }
      return index;
    }

    /**
     * An index of -1 gives null; a registration made with a null array gives an empty array.
     */
    public static ResultPage[] getParams(int index) {
      ResultPage[] res = null;
      if (index != -1) {
        res = (ResultPage[])registeredParams.get(index);
        if (res == null)
          res = new ResultPage[0];
      }
      return res;
    }

    /**
     * The index must come from indexOf; an index out of range makes Vector.set throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void setResultAt(ResultPage recs, int index) {
      registeredResults.set(index, recs);
    }

    /**
     * Returns null when the operation's class is not registered or when no result has been stored
     * for it yet.
     */
    public static ResultPage getResult(Operation ormOperation) {
      ResultPage res = null;
      int index = indexOf(ormOperation);
      if (index != -1) {
        res = (ResultPage)registeredResults.get(index);
      }
      return res;
    }
}
