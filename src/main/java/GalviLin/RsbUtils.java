/*
 * Static helpers shared by the script rendering runtime: name conversion and item-name parsing;
 * XML, regex and URL escaping; path and tilde resolution; text and resource reading; hashing and
 * cache keys; JDBC connection setup; and HTTP header handling for content types, CORS, forwarded
 * hosts and SSL protocol masks. resolveResource is the central dispatcher. It classifies a URL by
 * scheme and extension and builds the matching Operation, with resolvePath and resolvePathInfo
 * turning relative, tilde and missing paths into usable ones. Several helpers read the request
 * bound to the current thread through RequestHolder and fall back to the render context or to
 * empty results when none is bound. Static state includes the debug flag, the lazily compiled
 * mobile user-agent patterns, and the default database connection with its failure flag, which
 * getDefaultConnection guards with synchronization.
 */
package GalviLin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class RsbUtils {

	/**
	 * Parser states for parseItemName. STATE_INITIAL (0) holds before any colon, STATE_AFTER_COLON
	 * once a prefix has been cut off, STATE_REVISION after the '#' that starts a numeric index,
	 * and STATE_AT_PREFIX when the name began with '@'.
	 */
	static int STATE_REVISION = 2;

	static int STATE_AFTER_COLON = 1;

	static int STATE_AT_PREFIX = 3;

	public static final String DEFAULT_OPERATION_TYPE = "RSBOperation";

	/**
	 * getDefaultConnection uses this both as the JNDI key, looked up as jdbc/APP_DB, and as the
	 * name of the environment variable that may hold a JDBC URL.
	 */
	public static final String APP_DB_ENV_VAR = "APP_DB";

	public static final int TRISTATE_DEFAULT = -1;

	public static final int TRISTATE_TRUE = 1;

	public static final int TRISTATE_FALSE = 0;

	static Hashtable sharedItems = new Hashtable();

	static Vector sharedList = new Vector();

	/**
	 * Null counts as empty, so callers can test an optional value in one call.
	 */
	public static boolean isEmpty(String s) {
		return (s == null || s.length() <= 0);
	}

	static int STATE_INITIAL = 0;

	/**
	 * Two nulls are equal and a null never equals a non-null. Otherwise case is ignored, so "Get"
	 * matches "GET".
	 */
	public static boolean equalsIgnoreCaseNullSafe(String a, String b) {
		if (a == null) {
			return b == null;
		}
		return a.equalsIgnoreCase(b);
	}

	/**
	 * The pattern argument is compared literally and case-insensitively; no wildcard or regular
	 * expression is applied.
	 */
	public static boolean matchesText(String value, String pattern) {
		return equalsIgnoreCaseNullSafe(value, pattern);
	}

	public static String toLowerKey(String value) {
		return value == null ? null : value.toLowerCase();
	}

	public static String toUpperKey(String value) {
		return value == null ? null : value.toUpperCase();
	}

	/**
	 * Selectors for buildOperationName. KIND_DOTTED_OPS yields a package-style "xops.Rest" name
	 * and KIND_COLON_NS a "x:rest" name.
	 */
	static int KIND_DOTTED_OPS = 0;

	public static String toOpsClassName(String name) {
		return buildOperationName(name, KIND_DOTTED_OPS);
	}

	static int KIND_COLON_NS = 1;

	public static String toColonName(String name) {
		return buildOperationName(name, KIND_COLON_NS);
	}

	/**
	 * Splits a camel-case name at its first upper-case letter. The lower-case head becomes the
	 * namespace, and the rest keeps its case in dotted form or is lowercased in colon form. For
	 * "myFeed" the split is at index 2, giving "myops.Feed" or "my:feed". Null, empty, dotted or
	 * upper-case-initial names, names without any upper-case letter, and unknown kinds all give
	 * null.
	 */
	static String buildOperationName(String name, int kind) {
		if (name == null || name.length() == 0) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		char[] chars = name.toCharArray();
		// A dot means the name is already qualified, and an initial capital leaves no lower-case
		// head to split off, so both are rejected.
		if (dot != -1 || (chars[0] >= 'A' && chars[0] <= 'Z')) {
			return null;
		}
		int area = -1;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c >= 'A' && c <= 'Z') {
				area = i;
				break;
			}
		}
		// area stays -1 when there is no capital at all. The check against 0 cannot trigger after
		// the capital-initial test above but keeps the head non-empty.
		if (area == -1 || area == 0) {
			return null;
		}
		chars[0] = (char) (chars[0] - 32);
		if (kind == KIND_DOTTED_OPS) {
			return toLowerKey(new String(chars, 0, area)) + "ops."
					+ name.substring(area);
		} else if (kind == KIND_COLON_NS) {
			return toLowerKey(new String(chars, 0, area)) + ":"
					+ toLowerKey(name.substring(area));
		} else {
			return null;
		}
	}

	/**
	 * Reverses a dotted operation class name into a short one. The next-to-last segment must
	 * contain "Ops": in "a.b.FileOps.read", "File" loses its initial capital and is joined to the
	 * last segment, giving "fileread". A head of one character or a lower-case initial leaves the
	 * name unchanged.
	 */
	public static String shortenName(String name, int kind) {
		String shortened = name;
		String[] parts = name.split("\\.");
		if (parts.length > 1) {
			int index = parts[parts.length - 2].indexOf("Ops");
			if (index != -1) {
				char[] chars = parts[parts.length - 2].substring(0, index)
						.toCharArray();
				if (chars.length > 1 && chars[0] >= 'A' && chars[0] <= 'Z') {
					chars[0] = (char) (chars[0] + 32);
					shortened = new String(chars) + parts[parts.length - 1];
				}
			}
		}
		// For kinds 2, 3 and 4 only, a name containing the formatters package marker is cut to the
		// text after that 18-character marker and lowercased; other kinds return the shortened
		// name as is.
		if ((kind == 2 || kind == 3 || kind == 4)) {
			int index = shortened.indexOf("rssbus.formatters.");
			if (index != -1) {
				return shortened.substring(index + 18).toLowerCase();
			}
		}
		return shortened;
	}

	public static String classNameOf(RsbComponent op) {
		return op.getClass().getName();
	}

	/**
	 * Each entry is added to context.log after a tab, so logging "a" then "b" leaves "\ta\tb". A
	 * null log starts as empty, and a null text or context is ignored.
	 */
	public static void appendLine(String text, FeatureFlags context) {
		if (text == null || context == null) {
			return;
		}
		if (context.log == null) {
			context.log = "";
		}
		context.log = context.log + '\t' + text;
	}

	/**
	 * Case-insensitive substring search over the accumulated log. Any null input, including a log
	 * never written, gives false.
	 */
	static boolean containsText(String text, FeatureFlags context) {
		if (text == null || context == null || context.log == null) {
			return false;
		}
		String haystack = context.log.toLowerCase();
		String needle = text.toLowerCase();
		if (haystack.indexOf(needle) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Puts the escape character before every occurrence of itself and of any character in chars.
	 * With chars {';'} and escape '\', "a;b\" becomes "a\;b\\".
	 */
	static String escapeChars(String source, char[] chars, char escape) {
		String escaped = "";
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == escape) {
				escaped += escape;
			} else {
				for (int j = 0; j < chars.length; j++) {
					if (c == chars[j]) {
						escaped += escape;
						break;
					}
				}
			}
			escaped += c;
		}
		return escaped;
	}

	/**
	 * Prepares text for XML content or attributes. The five markup characters become entity
	 * references, characters above 0x7F become decimal character references, and tab, line feed
	 * and carriage return are kept. For example "a<é" becomes "a&lt;&#233;". Null input returns
	 * null.
	 */
	static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char x = text.charAt(i);
			if (x > 0x7f) {
				if (x < 0x100) {
					sb.append("&#" + ((int) x) + ";");
				} else if (i >= text.length() - 1) {
					sb.append("&#" + ((int) x) + ";");
				} else if (i < text.length() - 1) {
					char next = text.charAt(i + 1);
					// A surrogate pair is written as a single reference to the combined code
					// point. For example, U+1F600 becomes "&#128512;". A lone surrogate is written
					// as its own code unit.
					if (Character.isSurrogatePair(x, next)) {
						sb.append("&#" + Character.toCodePoint(x, next) + ";");
						i++;
					} else {
						sb.append("&#" + ((int) x) + ";");
					}
				}
			} else if (x < 0x20 && (x == 0x9 || x == 0xA || x == 0xD)) {
				sb.append(x);
			} else {
				switch (x) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(x);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Wraps text so Pattern treats it literally. Null or empty comes back unchanged, and text
	 * without \E is wrapped in \Q...\E. Each embedded \E is emitted as \E\\E\Q, which ends the
	 * quoted run, matches a literal backslash and E, and reopens quoting. So a\Eb becomes
	 * \Qa\E\\E\Qb\E.
	 */
	public static String quoteForRegex(String pattern) {
		if (RsbUtils.isEmpty(pattern)) {
			return pattern;
		}
		if (pattern.indexOf("\\E") == -1) {
			return "\\Q" + pattern + "\\E";
		}
		StringBuffer sb = new StringBuffer(pattern.length() * 2);
		sb.append("\\Q");
		int next = 0;
		int index = 0;
		while ((next = pattern.indexOf("\\E", index)) != -1) {
			sb.append(pattern.substring(index, next));
			index = next + 2;
			sb.append("\\E\\\\E\\Q");
		}
		sb.append(pattern.substring(index, pattern.length()));
		sb.append("\\E");
		return sb.toString();
	}

	/**
	 * While false, writeDebugLog returns at once without touching the file system.
	 */
	public static boolean debugEnabled = false;

	/**
	 * Look up the specified setting from the global store.
	 * 
	 * @param name
	 *            the name of the setting to look up.
	 * @return the value of the setting, or null if it does not exist.
	 */
	public static String lookupSetting(String name) throws RenderException {
		return ResourceRegistry.getInstance().lookup(name);
	}

	/**
	 * Remove and store the query parameters in a url.
	 */
	public static String stripQueryParams(String url, DataSet query)
			throws RenderException {
		// The URL up to the first '?' is returned, and each pair after it is stored in query under
		// its decoded key with '#' appended. For "p.rsb?a=1&b" the result is "p.rsb", with "a#"
		// set to "1" and "b#" set to "". Pairs with an empty key are skipped.
		String newUrl = url;
		String queryString = "";
		int index = url.indexOf('?');
		if (index != -1) {
			newUrl = url.substring(0, index);
			queryString = url.substring(index + 1);
			String[] pairs = queryString.split("&");
			for (int i = 0; i < pairs.length; i++) {
				// The limit of 2 keeps later '=' signs in the value, so "a=b=c" stores "b=c" under
				// "a#".
				String[] pair = pairs[i].split("=",2);
        String key = ByteUtils.decodeString(ByteUtils.URL, pair[0]);       
				String value = "";
				if (!key.equals("")) {
					if (pair.length > 1) {
						value = ByteUtils.decodeString(ByteUtils.URL, pair[1]);
					}
					query.setValue(key + "#", value);
				}
			}
		}
		return newUrl;
	}

	/**
	 * Get a timestamp for use in RSB.
	 */
	public static String currentTimestamp() {

		// format the current date and time
		String s = "";
		// Builds a UTC timestamp in the form YYYY-MM-DDThh:mm:ssZ with no milliseconds. Calendar
		// months count from zero, hence the +1, and padLeft turns 7 into "07".
		Date d = new Date();
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTime(d);
		s += c.get(Calendar.YEAR) + "-";
		s += RsbUtils.padLeft(c.get(Calendar.MONTH) + 1, 2) + "-";
		s += RsbUtils.padLeft(c.get(Calendar.DAY_OF_MONTH), 2) + "T";
		s += RsbUtils.padLeft(c.get(Calendar.HOUR_OF_DAY), 2) + ":";
		s += RsbUtils.padLeft(c.get(Calendar.MINUTE), 2) + ":";
		s += RsbUtils.padLeft(c.get(Calendar.SECOND), 2) + "Z";
		return s;
	}

	/**
	 * Uses the same layout as currentTimestamp but for a given epoch-millisecond value;
	 * describeScript passes file modification times here.
	 */
	static String formatTimestamp(long milliseconds) {

		// format the given date and time
		String s = "";
		Date d = new Date(milliseconds);
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTime(d);
		s += c.get(Calendar.YEAR) + "-";
		s += RsbUtils.padLeft(c.get(Calendar.MONTH) + 1, 2) + "-";
		s += RsbUtils.padLeft(c.get(Calendar.DAY_OF_MONTH), 2) + "T";
		s += RsbUtils.padLeft(c.get(Calendar.HOUR_OF_DAY), 2) + ":";
		s += RsbUtils.padLeft(c.get(Calendar.MINUTE), 2) + ":";
		s += RsbUtils.padLeft(c.get(Calendar.SECOND), 2) + "Z";
		return s;
	}

	// this builds a query string from a DataSet name value pairs
	static String buildQueryString(DataSet query) {
		// Writes one name=value pair per name from listNames(null, false), taking the single value
		// from getValue. Both sides are URL-encoded through ByteUtils, and pairs are joined with
		// '&' with none before the first.
		StringBuffer sb = new StringBuffer();
		Vector columns = query.listNames(null, false);
		for (int i = 0; i < columns.size(); i++) {
			String name = (String) columns.elementAt(i);
			String value = query.getValue(name, false);
			if (i != 0) {
				sb.append('&');
			}
			sb.append(ByteUtils.encodeString(ByteUtils.URL,name));
			sb.append('=');
			sb.append(ByteUtils.encodeString(ByteUtils.URL,value));
		}
		return sb.toString();
	}

	/**
	 * Get an operation handler for the specified url, resolved against a base path.
	 */
	public static Operation createResource(String name, String type)
			throws RenderException {
		// Delegates with no render context, passing name as the base path and type as the URL to
		// resolve.
		return RsbUtils.resolveResource(null, name, type);
	}

	/**
	 * Create a ScriptResource to handle the specified file.
	 */
	public static Operation createResourceFor(RenderContext ctx,
			String filePath) throws RenderException {
		// The secure output flag selects ProtectedOperation; a null context or a cleared flag
		// gives PlainOperation.
		return (ctx != null && ctx.getOutputFlags().secure) ? new ProtectedOperation(
				ctx, filePath) : new PlainOperation(ctx, filePath);
	}

	/**
	 * Create a ScriptResource to handle the specified file.
	 */
	public static Operation createResourceWithType(RenderContext ctx,
			String filePath, String type) throws RenderException {
		// Same choice as createResourceFor, but the extra argument is passed through to the
		// operation constructors.
		return (ctx != null && ctx.getOutputFlags().secure) ? new ProtectedOperation(
				ctx, filePath, type) : new PlainOperation(ctx, filePath, type);
	}

	/**
	 * Get an operation handler for the specified url or filename.
	 * 
	 * @param basePath
	 *            the base path for the context
	 * @param url
	 *            the url or file name to get the handler for
	 * @return the handler for the resource
	 */
	public static Operation resolveResource(RenderContext ctx, String basePath,
			String url) throws RenderException {

		// check the name
		Operation resource = null;
		// A null or empty URL is rejected with rsb:url_check before any lookup.
		if (RsbUtils.isEmpty(url)) {
			throw new RenderException("rsb:url_check",
					"The URL was null or empty.");
		}

		// find out what kind of url this is
		int index = url.indexOf('?');
		// Scheme and extension tests run on a lowercased copy with the query string removed. So
		// "A.RSB?x=1" is classed as an .rsb script, while the original url, query included, is
		// what the operation receives.
		String urlCheck = url.toLowerCase();
		if (index != -1) {
			urlCheck = urlCheck.substring(0, index);
		}

		// found a resource key
		if (ctx != null && ctx.getOutputFlags().resourceLookup) {
			boolean isFile = false;
			if (ctx.getOutputFlags().resourceRoot != null
					&& ctx.getOutputFlags().resourceRoot.length() > 0) {
				File file = new File(resolveRelativePath(
						ctx.getOutputFlags().resourceRoot, urlCheck));
				if (file.exists()) {
					isFile = true;
				}
			}
			if (!isFile
					&& ResourceRegistry.getInstance().lookup(
							urlCheck.toUpperCase()) != null) {
				url = "resource://" + url.toUpperCase();
				urlCheck = url.toLowerCase();
			}
		}

		// created the appropriate resource
		if (urlCheck.startsWith("http://") || urlCheck.startsWith("https://")
				) {
			// ConnectorRuntime.useNativeJavaCaller decides between NativeOperation and
			// HttpOperation for http and https URLs.
			if (ConnectorRuntime.useNativeJavaCaller) {
				resource = new NativeOperation(url);
			} else {
				resource = new HttpOperation(url);
			}

			// cached feed call
		} else if (urlCheck.startsWith("rsbcache://local/")) {
			resource = new CachedFeedCall(url);

			// file resource
		} else if (urlCheck.startsWith("file://")) {
			String filePath = RsbUtils.resolvePath(ctx, basePath, (index == -1 ? url : url.substring(0, index))
					.substring("file://".length()));
			resource = new FileOperation("file://" + filePath);

			// resource or jar file resource
		} else if (urlCheck.startsWith("resource://")
				|| urlCheck.startsWith("jar://")) {
			if (urlCheck.endsWith(".rsb")
					|| urlCheck.endsWith(".rsd")) {
				resource = RsbUtils.createResourceFor(ctx, url);
			} else {
				throw new RenderException("rsb:call",
						"Only .rsb resources can be"
								+ " executed using a resource:// call.");
			}

			// compiled or template resource
		} else if (urlCheck.startsWith("compiled://")
				|| urlCheck.startsWith("template://") 
				|| urlCheck.endsWith(".xlsx")) {
			// basePath is handed over as the type argument of createResourceWithType for compiled,
			// template and .xlsx resources.
			resource = RsbUtils.createResourceWithType(ctx, url, basePath);

			// database resource
		} else if (urlCheck.startsWith("database://")) {
			resource = RsbUtils.createResourceFor(ctx, url);

			// external script file
		} else if (urlCheck.endsWith(".rsb")
				|| urlCheck.endsWith(".rst")
				|| urlCheck.endsWith(".rsd")
				|| urlCheck.endsWith(".rsc")
				|| urlCheck.endsWith(".rse")) {
			// Script extensions resolve against basePath first. With a context, the path may then
			// be redirected and replaced by a .rst entry before an operation is built.
			String filePath = RsbUtils.resolvePath(ctx, basePath, url);

			// when we have a context
			if (ctx != null) {
				// resolvePathInfo may send a missing path through the configured path operation,
				// and it supplies the directory used for the .rst lookup.
				PathInfo pInf = RsbUtils.resolvePathInfo(ctx,filePath);    				
				FileSystem fileSystem = new FileSystem(ctx);
				String folder = ".rst";

				// just make sure that the RST version is resolved before the RSB
				try {
					// rstFile is the entry named ".rst" inside the script's directory, not a
					// sibling with a changed extension.
					String rstFile = resolvePath(ctx, pInf.dir, folder);

					// if the rst for this file exists, then use it not the rsb
					if (!fileSystem.getExtension(filePath).equals(
							".rst")
							&& (fileSystem.exists(rstFile, null) || ctx
									.findSource(rstFile) != null)) {
						if (urlCheck.endsWith(".rst")) {
							DataSet body = ctx
									.getDataSet("_master");
							ctx.flags.masterNames
									.add("_master");
							body.setValue("content", pInf.path);
							pInf.path = rstFile;
						}
					}
					// A typed resource is created only when the final path exists as a file or as
					// registered source. Otherwise resource stays null for the fallback below.
					if (fileSystem.exists(pInf.path, "")
							|| ctx.findSource(pInf.path) != null) {
						resource = RsbUtils.createResourceWithType(ctx,
								pInf.path, pInf.dir);
					}

					// and if the resource couldn't be found, just assume
					// it's a normal file resource
				} catch (IOException e) {
				} catch (RenderException e) {
				}
			}

			// see if the resource couldn't be created
			if (resource == null) {
				// This fallback is reached when there is no context, the path did not exist, or an
				// I/O or render error was swallowed above. The file path then goes through
				// createResourceFor, which picks protected or plain by the secure flag.
				resource = RsbUtils.createResourceFor(ctx, filePath);
			}

			// anything else is assumed to be a file resource
		} else {
			// Anything unmatched, such as a relative name with another extension, becomes a
			// ScriptFileOperation on the untouched url.
			resource = new ScriptFileOperation(url);
		}
		return resource;
	}

	/**
	 * Turns a script path into a registered operation and binds it. The path is first made
	 * app-relative, falling back to the raw name when that yields empty. CodeVisitor then supplies
	 * the namespace and local name, which are joined with a dot. Only if the operations table
	 * knows that name is the entry fetched and bound with type and mask; a RenderException
	 * anywhere yields null.
	 */
	public static OperationEntry loadSharedItem(RenderContext context,
			String myName, String type, String mask) {
		OperationEntry resource = null;
		try {
			String myRev = toAppRelativePath(myName);
			if (isEmpty(myRev))
				myRev = myName;
			String myBase = CodeVisitor.namespaceOf(myRev);
			String myOps = myBase + "." + CodeVisitor.localNameOf(myRev);
			if (context.getOperations().lookup(myOps,
					5) != null) {
				resource = context.getOperationEntry(myOps);
				BasicOperation.bind(context, resource, type, mask);
			}
		} catch (RenderException exc) {
		}
		return resource;
	}

	/**
	 * Registered source text takes precedence over the file system. Found source initializes an
	 * in-memory ScriptOperation; otherwise an existing physical file is loaded. The result is null
	 * when neither exists or an IOException occurs, while a RenderException from loading
	 * propagates.
	 */
	public static ScriptOperation openScriptItem(RenderContext context,
			String fileName, String scriptName) throws RenderException {
		ScriptOperation scriptFile = null;

		// try to find the source code
		String code = context.findSource(fileName);
		if (code != null) {
			scriptFile = new ScriptOperation(null);
			scriptFile.initialize(scriptName, fileName, code, null, null);

			// otherwise maybe the file is a physical file
		} else if (!isEmpty(fileName)) {
			try {
				FileSystem fs = new FileSystem(null);
				if (fs.exists(fileName, "")) {
					scriptFile = new ScriptOperation(fileName, scriptName);
					scriptFile.load();
				}
			} catch (IOException exc) {
			}
		}

		// all done
		return scriptFile;
	}

	/**
	 * Returns the absolute path of the parent, or the input unchanged when it has no parent
	 * component. So "a.rsb" stays "a.rsb", while "x/a.rsb" gives the absolute form of x.
	 */
	public static String parentPathOf(String path) {
		String parent = path;
		File file = new File(path);
		if (file.getParentFile() != null) {
			parent = file.getParentFile().getAbsolutePath();
		}
		return parent;
	}

	public static String getServerRootUrl(){
		String requestUrl = "";
		HttpResponse resp = RequestHolder.getCurrent();
		if (resp != null){
			try{
				RequestInfo ri = RequestHolder.getCurrent().getRequestInfo();		

				// build the url from the request
				UrlParts urlParts = new UrlParts(ri.getUrl());
				String iPort = (urlParts.isDefaultPort()) ? "" : ":" + urlParts.getPort() ;

				requestUrl = urlParts.getScheme() + "://" + urlParts.getHost() + iPort + urlParts.getPath();
			}
			catch(Exception exc){
			}
		}
		return requestUrl;
	}

	/**
	 * Same construction as getServerRootUrl, but the path comes from RequestInfo.getPath() rather
	 * than from the parsed URL. Only the URL parsing sits inside the try block.
	 */
	public static String getServerBaseUrl(){
		String root = "";
		HttpResponse resp = RequestHolder.getCurrent();
		if (resp != null){
			RequestInfo ri = RequestHolder.getCurrent().getRequestInfo();		
			try{
				// build the url from the request
				UrlParts urlParts = new UrlParts(ri.getUrl());
				String iPort = (urlParts.isDefaultPort()) ? "" : ":" + urlParts.getPort() ;

				root = urlParts.getScheme() + "://" + urlParts.getHost() + iPort + ri.getPath();
			}
			catch(Exception exc){
			}
		}
		return root;
	}

	/**
	 * Any failure of the file provider, not just a missing file, gives null.
	 */
	public static String resolveFile(String path) {
		FileProvider provider = new FileSystem(null);
		try {
			return provider.resolve(path);
		} catch (Exception exc) {
			return null;
		}
	}

	/**
	 * "12" gives 12; null, "x" and values outside int range give 0.
	 */
	static int parseIntOrZero(String text) {
		int value = 0;
		try {
			value = Integer.parseInt(text);
		} catch (Exception exc) {
		}
		return value;

	}

	/**
	 * Climbs parent links to the top component, so "a/b/c" gives "a" and "/a/b" gives "/". A
	 * single-component path gives "".
	 */
	public static String rootOf(String path) {
		File file = new File(path);
		String root;
		if (file.getParentFile() != null) {
			do {
				file = file.getParentFile();
			} while (file.getParentFile() != null);
			root = file.getPath();
		} else {
			root = "";
		}
		return root;
	}

	/**
	 * Splits a possibly query-carrying script path into path and directory, letting the configured
	 * path operation supply a replacement for a path that does not resolve. An empty input returns
	 * a PathInfo with neither field set.
	 */
	public static PathInfo resolvePathInfo(RenderContext context, String filePath) throws RenderException{
		PathInfo pathInfo = new PathInfo();
		if (isEmpty(filePath)){
			return pathInfo;
		}
		String query = "";
		// The query is held aside so existence checks and the operation see the bare path; it is
		// appended again at the end.
		int index = filePath.indexOf('?');
		if (index != -1){
			query = filePath.substring(index);
			filePath = filePath.substring(0,index);
		}

		try{
			FileSystem fileSystem = new FileSystem(context);
			//if this is enabled, we will follow generic server behavior and will
			//check for a alternate file that matched this name.
			if (!RsbUtils.isEmpty(
					ConnectorRuntime.PATH_OPERATION) && (!fileSystem.exists(filePath, "") || fileSystem.getFileType(filePath, "").equals("dir")) && context.findSource(filePath)==null){

				//the return value is going to be relative. We keep the absolute version as this is the file
				//that makes this valid.
				File f = new File(filePath);
				// The path sent to the operation is made relative to the context base path. With
				// base "C:\app", root becomes "C:/app/", so "C:\app\x\y.rsb" is sent as "x/y.rsb".
				// A leftover "~/" is also dropped.
				String relative = filePath;
				if ( !f.isAbsolute()){
					relative = RsbUtils.resolveTildePath(context, relative);		
					
				}
				String root = context.flags.basePath.replaceAll("\\\\", "/");
				if (!root.endsWith("/")){
					root += "/";
				}
				relative = relative.replaceAll("\\\\", "/");
				
				if (relative.startsWith(root)){
					relative = relative.substring(root.length());								 
				}
				if (relative.startsWith("~/")){
					relative = relative.substring(2);
				}
								
				//build a clone for the lookup request
				RenderContext cloneContext = context.createChild(context.getServerRequest(), context.getOutputFlags(), context.attributes);
				cloneContext.flags = FeatureFlags.copy(context.flags);
				cloneContext.flags.handlerName = null;
				RowVisitor rsb = new ServerRequest(cloneContext);			
				Property params = rsb.newResult();
				params.set("path",relative);
				// apppath and filepath are sent only when a request is bound to the thread.
				RequestInfo rInf = (RequestHolder.getCurrent()==null)?(null):(RequestHolder.getCurrent().getRequestInfo());

				if (rInf!=null){
					params.set("apppath", rInf.getPath());
					params.set("filepath", rInf.getFilePath());
				}
				
				
				// Only the first result row counts. If its isfound value reads as true, its path
				// replaces filePath; any other outcome keeps the original.
				Property[] result = rsb.invoke(ConnectorRuntime.PATH_OPERATION, params);
				if (result != null && result.length > 0){
					if (StringUtils.toBooleanOrDefault(result[0].get("isfound"), false)){
						filePath = result[0].get("path");
					}
				}				
			}
		}
		catch (IOException exc){

		}
		//put the file back together and then get the dir out
		pathInfo.path = filePath + query;
		pathInfo.dir = parentPathOf(filePath);
		return pathInfo;
	}

	/**
	 * Two nulls match and a single null never does; otherwise the lengths and then every byte must
	 * agree.
	 */
	public static boolean bytesEqual(byte[] b1, byte[] b2){
		if (b1 == null && b2 == null ){
			return true;
		}
		else if (b1 == null || b2 == null){
			return false;
		}
		if (b1.length != b2.length){
			return false;
		}
		else{
			for (int i = 0; i < b1.length; i++){
				if (b1[i] != b2[i]){
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Converts the text with ByteUtils.toBytes and returns the 20-byte SHA-1 digest. Any failure,
	 * including an unavailable algorithm, becomes a RenderException.
	 */
	public static byte[] sha1OfString(String text) throws RenderException{
		byte[] textBytes = ByteUtils.toBytes(text);
		MessageDigest  newDigest = null;
		try {
			newDigest = MessageDigest.getInstance("SHA1");
			textBytes = newDigest.digest(textBytes);
		}
		catch (Exception exc){
			throw new RenderException("rsbSignScript", "Could not compute hash.");
		}
		return textBytes;
	}

	/**
	 * Returns the 20-byte SHA-1 digest of data; failures are reported the same way as in
	 * sha1OfString.
	 */
	public static byte[] sha1Digest(byte[] data) throws RenderException{
		MessageDigest  newDigest = null;
		try {
			newDigest = MessageDigest.getInstance("SHA1");
			data = newDigest.digest(data);
		}
		catch (Exception exc){
			throw new RenderException("rsbSignScript", "Could not compute hash.");
		}
		return  data;
	}





	/**
	 * true selects UTF-8 with any leading byte order mark dropped. false passes an empty encoding,
	 * which means the platform default charset.
	 */
	public static String readTextFile(RowVisitor rsb, String fileName, boolean removeBOM) throws RenderException{
		return readTextFile(rsb, fileName, (removeBOM==true)?("utf-8"):(""));		
	}


	/**
	 * When given, the RowVisitor must be a ServerRequest, because its render context lets
	 * FileSystem resolve the name. Text is read in 204800-character chunks until read returns 0 or
	 * -1. I/O failures become a RenderException carrying the stack trace, and the finally block
	 * closes only the underlying stream.
	 */
	public static String readTextFile(RowVisitor rsb, String fileName, String encoding) throws RenderException{
		StringBuilder data = new StringBuilder();
		BufferedReader in = null;
		InputStream is = null;
		try{
			//works for web server or java based solutions
			RenderContext context = null;
			if (rsb!=null){
				ServerRequest sObj = (ServerRequest)rsb;
				context = sObj.getRenderContext();
			}
			FileSystem fileSystem = new FileSystem(context);		  	  
			is = fileSystem.openStream(fileName, "r", false);			
			in = RsbUtils.openTextReader(is, encoding);
			char[] buffer = new char[1024 * 200];
			int bytesRead = 0;
			while( (bytesRead = in.read(buffer,0,buffer.length))>0){				
				data.append(buffer,0,bytesRead);
			}				  
		}
		catch(IOException exc){
			throw new RenderException("CRSBUtils", "Could not read the file " + fileName + ". " + CodedException.stackTraceToString(exc));
		}
		finally{
			try{
				if (is!=null){
					is.close();
				}
			}
			catch(Exception exc){

			}
		}
		return data.toString();
	}

	/**
	 * Read a file into a string.
	 * 
	 * @param fileName
	 *            the path to the file to read in.
	 */
	public static String readTextFile(RowVisitor rsb, String fileName)
			throws RenderException {
		// Defaults to BOM removal, which selects UTF-8 through the boolean overload.
		return readTextFile(rsb,
				fileName, true);
	}

	/**
	 * An empty or null encoding uses the platform default charset. Any spelling of UTF-8, in any
	 * case, gets the BOM-skipping reader. Other names go to InputStreamReader, which throws
	 * UnsupportedEncodingException for an unknown charset.
	 */
	public static BufferedReader openTextReader(InputStream is,
			String encoding) throws UnsupportedEncodingException {
		BufferedReader in = null;
		InputStreamReader r = null;
		if (RsbUtils.isEmpty(encoding)) {
			r = new InputStreamReader(is);
		} else if (matchesText(encoding,"UTF-8")) {
			r = new BomSkippingReader(is);
		} else {
			r = new InputStreamReader(is, encoding);
		}
		in = new BufferedReader(r);
		return in;
	}

	/**
	 * A UTF-8 reader that drops one leading U+FEFF. skipBom stays true until the first character
	 * has been read through either read method; after that, both methods delegate directly.
	 */
	private static class BomSkippingReader extends InputStreamReader {
		private boolean skipBom = true;

		public BomSkippingReader(InputStream in)
				throws UnsupportedEncodingException {
			super(in, "UTF-8");
		}

		@Override
		public int read() throws IOException {
			int i = super.read();
			if (skipBom) {
				// 0xFEFF is the BOM in UTF8
				skipBom = false;
				if (i == 65279) {
					i = super.read();
				}
			}
			return i;
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			if (skipBom == false) {
				return super.read(cbuf, off, len);
			} else {
				// These are the bounds checks of the Reader contract, kept because this path does
				// not call the superclass until after the first character.
				if (off < 0 || off > cbuf.length || len < 0
						|| off + len > cbuf.length) {
					throw new IndexOutOfBoundsException();
				} else if (len == 0) {
					return 0;
				} else {
					// The first character goes through read() so the BOM check happens exactly
					// once, and the rest is filled by the superclass. For input BOM, 'a', 'b' and
					// len 10, cbuf receives "ab" and 2 is returned. If nothing follows yet, the
					// call still reports the one character.
					int c = read();
					if (c == -1) {
						return -1;
					}
					cbuf[off] = (char) c;
					if (len == 1) {
						return 1;
					} else {
						int n = super.read(cbuf, off + 1, len - 1);
						return n > 0 ? n + 1 : 1;
					}
				}
			}
		}
	}

	/**
	 * Hashes path + extra, taken as default-charset bytes, with MD5 and encodes the 16 bytes with
	 * the KEY encoding; context is not used. If MD5 were unavailable, the raw string bytes are
	 * encoded instead, so the key then grows with the input.
	 */
	static String md5Key(RenderContext context, String path, String extra) {
		String str = path + extra;
		byte[] hash = null;
		try {
			hash = MessageDigest.getInstance("MD5").digest(str.getBytes());
		} catch (NoSuchAlgorithmException e) {
			// shouldn't get here
		}
		if (hash == null) {
			// in case of some bizarre error, fall back to the raw bytes
			hash = str.getBytes();
		}
		return encodeKeyBytes(hash);
	}

	/**
	 * Mixes in whatever file.service returns from readContent for the path, so a change in that
	 * value produces a new key. If the service call fails, the key depends on the path alone.
	 */
	static String cacheKeyFor(RenderContext context, String filePath) {
		String timestamp = "";
		FileService fileService = (FileService) context
				.getService("file.service");
		try {
			timestamp += fileService.readContent(filePath);
		} catch (Exception e) {
		}
		return RsbUtils.md5Key(context, filePath, timestamp);
	}

	/**
	 * Returns the text after the last dot: "a.b.rsb" gives "rsb". A leading-dot name such as
	 * ".rsb", or a name without a dot, gives null.
	 */
	public static String extensionOf(String filePath) {
		int o = filePath.lastIndexOf('.');
		if (o > 0) {
			return filePath.substring(o + 1);
		}
		return null;
	}

	/**
	 * A leading '~' is expanded only when a request is bound to the thread; the last path
	 * component is then returned, so "~/x/a.rsb" gives "a.rsb".
	 */
	public static String fileNameOf(String filePath) {
		HttpResponse hres = RequestHolder.getCurrent();
		if (hres != null && filePath.startsWith("~")){
			filePath = hres.resolveTilde(filePath);
		}
		File f = new File(filePath);
		return f.getName();
	}

	/**
	 * Falls back to the absolute path when canonicalization fails with an IOException.
	 */
	public static String canonicalPathOf(String url) {
		File f = new File(url);
		String cPath = null;
		try {
			cPath = f.getCanonicalPath();
		} catch (IOException e) {
			cPath = f.getAbsolutePath();
		}
		return cPath;
	}



	/**
	 * Only .rsb names are handled, and only the file name is returned: "dir/a.rsb" with "rst"
	 * gives "a.rst". Any other extension gives null.
	 */
	public static String replaceExtension(String filePath, String newExtension) {
		String relative = null;
		String fileName = fileNameOf(filePath);
		if (fileName != null && fileName.endsWith(".rsb")) {
			relative = fileName.substring(0, fileName.length() - 4) + "."
					+ newExtension;
		}		
		return relative;
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer, true);
		e.printStackTrace(printer);
		printer.flush();
		writer.flush();
		return writer.toString();
	}

	/**
	 * Everything from the first '?' is dropped: "a.rsb?x=1" gives "a.rsb".
	 */
	public static String stripQuery(String filePath) {
		int index = filePath.indexOf('?');
		if (index != -1) {
			filePath = filePath.substring(0, index);
		}
		return filePath;
	}

	/**
	 * Thin wrappers over ByteUtils: KEY encoding for cache keys and BASE64 for text and bytes.
	 * encodeKeyBytes and encodeBytes turn the encoded bytes back into a String with
	 * ByteUtils.toText.
	 */
	static String encodeKey(String key) {
		return ByteUtils.encodeString(ByteUtils.KEY,key);
	}

	static String encodeKeyBytes(byte[] data) {
		return ByteUtils.toText(
				ByteUtils.encodeBytes(ByteUtils.KEY,data));
	}

	static String encodeText(String text) {
		return ByteUtils.encodeString(ByteUtils.BASE64,text);		
	}

	static String decodeText(String text) {
		return ByteUtils.decodeString(ByteUtils.BASE64,text);		
	}

	static byte[] toBytes(String s) {
		return ByteUtils.toBytes(s);		
	}

	public static String encodeBytes(byte[] data) {
		return ByteUtils.toText(
				ByteUtils.encodeBytes(ByteUtils.BASE64,data));
	}

	public static byte[] decodeBytes(byte[] data) {
		return ByteUtils.decodeBytes(ByteUtils.BASE64, data);
	}

	/**
	 * Left-pads the decimal form with zeros to width. padLeft(7, 2) gives "07", and a number
	 * already at or beyond width, such as 123 with width 2, is returned as is.
	 */
	public static String padLeft(int number, int width) {
		String num = "" + number;
		if (num.length() >= width) {
			return num;
		}
		String s = "";
		for (int i = 0; i < width - num.length(); i++) {
			s = s + "0";
		}
		return s + num;
	}

	/**
	 * Convert a string to a lower-case identifier. If the string contains a
	 * character other than a letter or digit, null is returned.
	 * 
	 * @param text
	 *            the text to convert to an identifier.
	 * @return the converted string, or null.
	 */
	public static String toStrictIdentifier(String text) {
		// Works on ASCII only, so "Feed2" gives "feed2", "a-b" gives null, and an empty string
		// gives an empty string.
		if (text == null) {
			return null;
		}
		String ident = "";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				ident += ((char) (c + 32));
			} else if (c >= 'a' && c <= 'z') {
				ident += c;
			} else if (c >= '0' && c <= '9') {
				ident += c;
			} else {
				return null;
			}
		}
		return ident;
	}

	/**
	 * Convert a string to a lower-case identifier. A first character other
	 * than a letter or digit is replaced with the letter 'a'; every later
	 * character other than a letter or digit is replaced with an underscore
	 * character '_'.
	 * 
	 * @param text
	 *            the text to convert to an identifier.
	 * @return the converted string, or null.
	 */
	public static String toIdentifier(String text) {
		// For "-A b", the leading '-' becomes 'a', 'A' is lowercased, and the space becomes '_',
		// giving "aa_b".
		if (text == null) {
			return null;
		}
		String ident = "";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				ident += ((char) (c + 32));
			} else if (c >= 'a' && c <= 'z') {
				ident += c;
			} else if (c >= '0' && c <= '9') {
				ident += c;
			} else if (i == 0) {
				ident += 'a';
			} else {
				ident += '_';
			}
		}
		return ident;
	}

	// handy routine to test if a value is an integer
	static boolean isInteger(String value) {
		// Anything Integer.parseInt rejects, including null, a decimal point, surrounding spaces
		// or a value beyond int range, gives false; "-12" gives true.
		boolean itis = false;
		try {
			Integer.parseInt(value);
			itis = true;
		} catch (Exception exc) {
		}
		return itis;
	}

	/**
	 * Same test as isEmpty, with the result inverted.
	 */
	static boolean hasText(String value) {
		if (value == null || value.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Upper-case letters are folded to lower case by default.
	 */
	static AttributeLookup parseItemName(String itemName) {
		return parseItemName(itemName, false);
	}

	/**
	 * Parses item names of the form [@][prefix:]name[#index]. For "rss:Title#2", the colon closes
	 * prefix "rss", 'T' is folded, '#' closes name "title" and marks it an array, and "2" becomes
	 * index 2. The result has qualifiedName "rss:title" and fullName "rss:title#2". A result
	 * without a name gives null.
	 */
	static AttributeLookup parseItemName(String itemName, boolean allowUpper) {
		if (itemName == null || itemName.equals("")) {
			return null;
		}
		int state = STATE_INITIAL;
		boolean allowDash = true;
		char[] nameChars = new char[itemName.length()];
		int count = 0;
		AttributeLookup result = new AttributeLookup();
		for (int i = 0; i < itemName.length(); i++) {
			char c = itemName.charAt(i);
			if (c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '@') {
				// A leading '@' switches to STATE_AT_PREFIX. The characters after it are collected
				// as typed and reparsed at the end.
				if (i == 0 && c == '@') {
					state = STATE_AT_PREFIX;
					result.isAtName = true;
				} else if (state == STATE_REVISION) {
					return null;
				} else {
					nameChars[count++] = c;
				}
			} else if (c >= 'A' && c <= 'Z') {
				if (state == STATE_REVISION) {
					return null;
				} else if (state == STATE_AT_PREFIX) {
					nameChars[count++] = c;
				} else {
					// Outside an @-name, capitals are folded unless allowUpper is set, so "Title"
					// becomes "title".
					nameChars[count++] = (allowUpper) ? c : ((char) (c + 32));
				}
			} else if (c >= '0' && c <= '9') {
				nameChars[count++] = c;
			} else if (c == ':') {
				// Only the first colon, or a colon right after the '@' part, closes the prefix.
				// Later colons stay in the name, so "a:b:c" gives prefix "a" and name "b:c".
				if (state != STATE_INITIAL && state != STATE_AT_PREFIX) {
					if (allowDash == false) {
						return null;
					}
					nameChars[count++] = c;
				} else {
					result.prefix = (count > 0) ? new String(nameChars, 0,
							count) : null;
					count = 0;
					state = STATE_AFTER_COLON;
				}
			} else if (c == '#') {
				if (state == STATE_AT_PREFIX) {
					nameChars[count++] = c;
				} else {
					// '#' needs a non-empty name before it, may appear only once, and cannot
					// follow a wildcard; "#1", "a#1#2" and "a*#1" all give null.
					if (count == 0) {
						return null;
					} else if (state == STATE_REVISION) {
						return null;
					} else if (result.isWildcard) {
						return null;
					}
					result.name = new String(nameChars, 0, count);
					result.isArray = true;
					count = 0;
					state = STATE_REVISION;
				}
			} else if (c == '*') {
				if (state == STATE_REVISION) {
					return null;
				} else if (state == STATE_AT_PREFIX) {
					nameChars[count++] = c;
				} else {
					// A '*' marks the name as a wildcard and stays in it, so "rss:*" gives name
					// "*" with isWildcard set.
					result.isWildcard = true;
					nameChars[count++] = c;
				}
			} else if (state == STATE_AT_PREFIX) {
				nameChars[count++] = c;
			} else {
				if (allowDash == false) {
					return null;
				}
				nameChars[count++] = c;
			}
		}
		if (count > 0) {
			// The text after '@' is reparsed without allowUpper, so "@Foo" gives name "@foo". An
			// invalid remainder rejects the whole name.
			if (state == STATE_AT_PREFIX) {
				AttributeLookup nestedAt = parseItemName(new String(nameChars,
						0, count));
				if (nestedAt == null) {
					return null;
				} else {
					result.name = '@' + nestedAt.name;
				}
			} else if (state == STATE_REVISION) {
				result.suffix = new String(nameChars, 0, count);
				try {
					result.index = Integer.parseInt(result.suffix);
					if (result.index == 0) {
						return null;
					}
				} catch (Exception exc) {
					return null;
				}
			} else {
				result.name = new String(nameChars, 0, count);
			}
		}
		// A prefix with no name, such as "rss:", ends here as null.
		if (result.name != null) {
			StringBuffer sb = new StringBuffer(((result.prefix != null) ? result.prefix
					.length() : 0)
					+ result.name.length() + 2);
			if (result.prefix != null) {
				sb.append(result.prefix).append(':');
			}
			sb.append(result.name);
			result.qualifiedName = (result.prefix == null) ? result.name
					: sb.toString();
			if (result.suffix != null) {
				sb.append('#').append(result.suffix);
			}
			result.fullName = sb.toString();
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Lowercases ASCII letters and accepts only letters, digits and '_': "My_Item2" gives
	 * "my_item2". An empty name or any other character raises rsb:name_check.
	 */
	static String normalizeItemName(String name) throws RenderException {
		StringBuffer sb = new StringBuffer();
		if (name == null || name.equals("")) {
			throw new RenderException("rsb:name_check",
					"The item name was null or empty.");
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				sb.append(((char) (c + 32)));
			} else if (c >= 'a' && c <= 'z') {
				sb.append(c);
			} else if (c >= '0' && c <= '9') {
				sb.append(c);
			} else if (c == '_') {
				sb.append(c);
			} else {
				throw new RenderException("rsb:name_check", "The item name '"
						+ name + "' is not a valid Acme item name.");
			}
		}
		return sb.toString();
	}

	/**
	 * List the names of the files in a folder that match a wildcard pattern.
	 * 
	 * @param dir
	 *            the folder name to search
	 * @param pattern
	 *            the pattern to search for
	 * @return A list of file names
	 */
	public static Vector listFilesMatching(String dir, String pattern) {
		// A missing folder or a listing failure makes File.list return null, which here yields an
		// empty vector. Matching uses WildcardMatcher on bare file names.
		Vector v = new Vector();
		String[] dirListings = new File(dir).list();
		if (dirListings != null) {
			for (int i = 0; i < dirListings.length; i++) {
				String entry = dirListings[i];
				if (WildcardMatcher.matches(pattern, entry)) {
					v.add(entry);
				}
			}
		}
		return v;
	}

	/**
	 * Read the specified resource from the system class path, or else from
	 * the class loader of this class.
	 * 
	 * @param fileName
	 *            the name of the resource to read
	 * @return the contents of the resource
	 */
	public static String readResourceText(String fileName) {
		// The system class loader is tried first, then the loader that defined this class. Lines
		// are read with the platform charset and each one is ended with '\n', so CRLF input comes
		// back with LF endings and always ends in a newline. A missing resource or a read error
		// gives null.
		String buffer = null;
		InputStream is = ClassLoader.getSystemResourceAsStream(fileName);
		if (is == null) {
			ProtectionDomain pd = RsbUtils.class.getProtectionDomain();
			if (pd != null) {
				ClassLoader cl = pd.getClassLoader();
				if (cl != null) {
					is = cl.getResourceAsStream(fileName);
				}
			}
		}
		// read the resource
		if (is != null) {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line).append('\n');
				}
				buffer = sb.toString();
			} catch (IOException exc) {
			} finally {
				try {
					reader.close();
				} catch (IOException ignoreException) {
				}
				try {
					isr.close();
				} catch (IOException ignoreException) {
				}
				try {
					is.close();
				} catch (IOException ignoreException) {
				}
			}
		}
		return buffer;
	}

	/**
	 * Resolve a possible absolute path by completing a "~xyz" style path.
	 * 
	 * @param context
	 *            the context for context information.
	 * @param path
	 *            the path to resolve.
	 */
	public static String resolveTildePath(RenderContext context, String path) {
		// A '~' path is expanded by the current request when one is bound, otherwise against the
		// top of the context's path stack. Other paths, except http and https URLs, also resolve
		// against that stack top. Null or empty gives "".
		String resolved = path;
		if (resolved != null && resolved.length() > 0) {
			if (resolved.charAt(0) == '~') {
				HttpResponse res = RequestHolder.getCurrent();
				if (res != null) {
					resolved = res.resolveTilde(resolved);
				} else if (context != null) {
					resolved = resolvePath(context, context.pathStack.peek(), resolved);
				}
			} else if (context != null && !path.startsWith("http://")
					&& !path.startsWith("https://")) {
				resolved = resolvePath(context, context.pathStack.peek(), resolved);
			}
		} else {
			resolved = "";
		}
		return resolved;
	}

	public static String toAppRelativePath(String path) {
		// Normalizes separators and strips the application root and a leading '/'. With root
		// "C:\app" and path "C:\app\x\y.rsb", the path becomes "/x/y.rsb" and then "x/y.rsb". The
		// root is the request's "~" expansion or AppPaths.getRootPath() when no request is bound.
		HttpResponse res = RequestHolder.getCurrent();
		if (!isEmpty(path)) {
			path = normalizeRoot(path);
			String root;
			if (res != null) {
				root = res.resolveTilde("~");
			} else {
				root = AppPaths.getRootPath();
			}
			if (!isEmpty(root)) {
				String normalizedRoot = normalizeRoot(root);
				if (path.startsWith(normalizedRoot)) {
					path = path.substring(normalizedRoot.length());
				}
				if (path.startsWith("/")) {
					path = path.length() > 1 ? path.substring(1) : "";
				}
			}
		}
		return path;
	}

	public static String resolveRelativePath(String basePath, String relative) {
		return RsbUtils.resolvePath(null, basePath, relative);
	}


	/**
	 * A null relative gives null and an empty one gives basePath. Tilde paths are expanded by the
	 * bound request or the context base path; absolute paths and calls without a base path return
	 * relative unchanged.
	 */
	public static String resolvePath(RenderContext context, String basePath,
			String relative) {
		// if it's null return null, otherwise if it's empty return the base
		// path
		if (relative == null) {
			return null;
		} else if (relative.length() == 0) {
			return basePath;
		}
		String result = relative;
		// The request expands only the part before '?', and the query is appended back unchanged.
		if (result.charAt(0) == '~') {
			HttpResponse res = RequestHolder.getCurrent();
			if (res != null) {
				String query = "";
				int i = -1;
				if ((i = result.indexOf('?')) != -1) {
					query = result.substring(i);
					result = result.substring(0, i);
				}
				String wPart = res.resolveTilde(result);
				return wPart + query;
			}
			// Without a request, "~" alone maps to the context base path. Longer forms have every
			// "~/" removed and resolve against that base path recursively.
			if (context != null) {
				if (relative.length() <= 1) {
					return context.flags.basePath;
				}
				return RsbUtils.resolvePath(context, context.flags.basePath,
						relative.replaceAll("~/", ""));
			}
		}
		// A base path naming an existing file is replaced by its folder. So base
		// "/app/pages/index.rsb" with "b.rsb" gives "/app/pages/b.rsb", and a base that is not an
		// existing file is treated as a folder.
		File f = new File(relative);
		if (!RsbUtils.isEmpty(basePath) && !f.isAbsolute()) {
			f = new File(basePath);
			if (f.isFile()) {
				f = f.getParentFile();
			}
			f = new File(f, relative);
			result = f.getPath();
		}
		return result;
	}
	
	/**
	 * Turns every backslash into '/', so "C:\app\x" becomes "C:/app/x".
	 */
	public static String normalizeRoot(String path) {
		return path.replaceAll("\\\\", "/");	
	}
	
	  /**
	   * Build the namespace declarations string for the prefixed names in a data set.
	   * @param dataSet   the data set whose names are declared.
	   * @param namespaceTable the lookup table of prefixes to declarations. By tracking the lookup,
	   * we can use the same declarations in separate calls.
	   * @param forOData <code>true</code> to map every prefix to the OData data services namespace.
	   * @return the namespace declaration string.
	   */	  
	  public static String buildNamespaceDeclarations(DataSet dataSet, Hashtable namespaceTable, boolean forOData){
	    // Each returned declaration starts with a space, ready to follow an element name.
	    // namespaceTable records prefixes already declared so later calls with the same table skip
	    // them.
	    String result = "";
	    String key   = null;
	    // One NamespaceEntry is reused, and define refreshes its declaration for each new prefix.
	    NamespaceEntry entry = new NamespaceEntry();		
	    Vector columns = dataSet.listNames(null, false);
	    for (int index =0; index < columns.size(); index++){
	      key = (String)columns.elementAt(index);
	      //found a column with a name
	      if (key.indexOf(':') !=-1  ){
	    	//skip the rss prefix and prefixes already declared
	        int ci = key.indexOf(':');
	        String ns = key.substring(0,ci);
	        // The rss prefix and prefixes already in the table produce no output.
	        if (!ns.equals("rss") && 	
	            namespaceTable.get(ns) == null){
	        	String nsUrl = null;
	        	if (forOData){
	        		nsUrl = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	        	}
	        	else{
	        		nsUrl = (String) dataSet.getNamespaces().get(ns);
	        	}
	          if (nsUrl != null){
	            //built a namespace
	            entry.define(ns, nsUrl);	            
	            namespaceTable.put(ns, entry.declaration);
	            result +=  " " + entry.declaration;
	            
	          }
	          else{
	            //there is no namespace for this prefix, use the anonymous one
	            namespaceTable.put(ns,  "xmlns:" + ns + "=\"" + "http://ns.example/ns?RsbOps/v2/anonymous/" + "\"");
	            result += " xmlns:" + ns + "=\"" + "http://ns.example/ns?RsbOps/v2/anonymous/" + "\"";
	          }	          
	        }	        
	      }
	      else if (namespaceTable.get("x")==null){
	        namespaceTable.put("x", 
	            "xmlns:x=\"http://ns.example/ns?RsbOps/v2/anonymous/\"");
	        result += " xmlns:x=\"http://ns.example/ns?RsbOps/v2/anonymous/\"";
	      }
	      
	    }  
	    return result;
	  	}
	

	/**
	 * Each delimiter character ends the current token; tokens are trimmed and empty ones skipped.
	 * With the default delimiters of space, comma and tab, "a, b,,c" gives [a, b, c].
	 */
	public static Vector splitTokens(String text, String delimiters) {
		if (delimiters == null) {
			delimiters = " ,\t";
		}
		Vector tokens = new Vector();
		String token = "";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int j = 0;
			while (j < delimiters.length()) {
				if (c != delimiters.charAt(j)) {
					j++;
					continue;
				}
				if (!token.equals("")) {
					tokens.add(token.trim());
					token = "";
				}
				break;
			}
			if (j == delimiters.length()) {
				token += c;
			}
		}
		if (!token.equals("")) {
			tokens.add(token.trim());
		}
		return tokens;
	}



	/** Set the Content-Type header from the output format unless it has been overridden. */
	static void applyContentTypeHeader(RenderContext context) throws RenderException{
		// Nothing is set when there is no _httpheaders property, or when flags.extra is non-null.
		if (context.getProperty("_httpheaders") == null){	      
			return;
		}
		
	  if (context.flags.extra != null){
		  return;
	  }
	  
	  // Each known output format maps to one Content-Type value. The "null" format and unknown
	  // formats add no header.
	  String format = context.flags.format;
	  if (format != null){
	    if (format.equals("rss")){
	      context.getProperty("_httpheaders").add("Content-Type", "application/xml") ;         
	    }
	    else if (format.equals("json") || 
	        format.equals("odata_json")  || format.equals("dsdefault_json") || 
	        format.equals("odata_action_json") || format.equals("swagger") || format.equals("oas")){
	      context.getProperty("_httpheaders").add("Content-Type", "application/json;charset=utf-8") ;
	    }   
	    else if (format.equals("jsonp")){
	      context.getProperty("_httpheaders").add("Content-Type", "application/javascript") ;
	    }
	    else if (format.equals("atom") || 
	        format.equals("odata") || format.equals("odata_action")){
	      context.getProperty("_httpheaders").add("Content-Type", "application/atom+xml" ) ;
	    }   
	    else if (format.equals("html") || format.equals("phone") || format.equals("phoneinfo")){
	      context.getProperty("_httpheaders").add("Content-Type", "text/html") ;
	    }
	    else if (format.equals("csv")){
	      context.getProperty("_httpheaders").add("Content-Type", "application/vnd.ms-excel") ;
	    }
	    else if (format.equals("tsv")){
	      context.getProperty("_httpheaders").add("Content-Type", "text/tsv" ) ;
	    }
	    else if (format.equals("infoxml") || format.equals("dsmetadata") || 
	        format.equals("dsdefault")){
	      context.getProperty("_httpheaders").add("Content-Type", "application/xml") ;
	    }   
	    else if (format.equals("iqy")){
	      context.getProperty("_httpheaders").add("Content-Type", "application/force-download" ) ;
	    }
	    else if (format.equals("wsdl")){
	      context.getProperty("_httpheaders").add("Content-Type", "text/xml") ;
	    }
	    else if (format.equals("soap")){
	      context.getProperty("_httpheaders").add("Content-Type", "text/xml") ;
	    }
	    else if (format.equals("null")){
	      
	    }      
	  }            
		
	}
	
	static String buildAllQueryString(DataSet query) throws RenderException{
    // Unlike buildQueryString, every value of every name is written, each as its own name=value
    // pair. An empty value is written as a single space.
    Vector columns = query.listNames("*", true);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < columns.size(); i++){
      if (i != 0){
        sb.append("&");
      }
      String name = (String)columns.elementAt(i);
      Vector rows = query.getValues(name, true);
      for (int j = 0; j < rows.size(); j++){
        if (j != 0){
          sb.append("&");
        }
        sb.append(RsbUtils.urlEncode(name));
        String value = (String)rows.elementAt(j);
        value = RsbUtils.urlEncode(value);
        if (value.equals("")){
          value = " ";                
        }
        if (!value.equals("")){
          sb.append("=");
          sb.append( value);
          
          
        }
  
      }
    }
    return sb.toString();
  }
	
  /**
   * Null and empty strings are returned as is, without reaching ByteUtils.
   */
  public static String urlDecode(String url) throws RenderException{
    
    if (url != null && url.length() > 0){
      return ByteUtils.decodeString(ByteUtils.URL, url);
    }
    return url;
  }
	
  /**
   * Null and empty strings are returned as is, without reaching ByteUtils.
   */
  public static String urlEncode(String url) throws RenderException{
    
    if (url != null && url.length() > 0){
      return ByteUtils.encodeString(ByteUtils.URL, url);
    }
    return url;
  }
 	

	/**
	 * Only the first backslash becomes a dot; any others, and the characters " / * < > ? |, become
	 * '_'. "a\b/c?.txt" becomes "a.b_c_.txt", and null or empty gives "".
	 */
	static String sanitizeFileName(String name){
		
		char[] restChars = {'\"', '/', '*', '<', '>', '?', '\\', '|'};	
		if (name == null || name.equals("")){
			return "";
		}	
		int i = 0;
		if ((i = name.indexOf("\\"))!=-1){
			name = name.substring(0,i) + "." + name.substring(i+1);		
		}

		int j = 0;		
		String s = "";
		for ( i = 0; i < name.length(); i++ ){
			j = 0;
			while(j < restChars.length){
				if (name.charAt(i) == restChars[j]){
					break;
				}
				j++;
			}
			if (j != restChars.length){
				j = 0;
				s += "_";
			}
			else{
				s += name.charAt(i);
			}
		}
		return s;		
	}
	

 
  /**
   * Uses find, so the pattern may match anywhere in value. The expression is compiled on every
   * call, and an invalid one throws PatternSyntaxException.
   */
  public static boolean matchesRegex(String expr, String value){
    boolean result = false;
    Pattern p = Pattern.compile(expr);
    Matcher m = p.matcher(value); // get a matcher object
    if (m.find()){
      result = true;
    }            
    return result;  
  }

  /**
   * Each call opens the file named \debug.txt in append mode, writes the message plus a newline,
   * and closes it. Write errors are ignored.
   */
  public static void writeDebugLog(String message){
    if (!debugEnabled){
      return;
    }
    byte[] msgBytes = ByteUtils.toBytes(message + '\n');    
    FileOutputStream fout = null;
    try{
      fout = new FileOutputStream("\\debug.txt",true);
      fout.write(msgBytes, 0, msgBytes.length);      
    }
    catch(Exception exc){
    }
    finally{
      if (fout!=null){
        try{
          fout.close();
        }
        catch(Exception exc){          
        }
      }
    }    
  }

  /**
   * Strip the leading prefix up to the first colon and return the name. If there is no prefix, the entire
   * string is returned.
   *
   * @param name   the name to remove the prefix from.
   * @return the name without the prefix.
   */
  public static String stripPrefix(String name){
    // Only the first colon counts, so "a:b:c" gives "b:c".
    String s = name;
    int i = name.indexOf(':');
    if (i > -1){
      s = name.substring(i + 1);
    }
    return s;
  }

  /**
   * Parse the comma separated name=value arguments between the parentheses of a text
   * into a data set. Values without a name are stored as _defaultVALUE.
   *
   * @return true if the text contained an argument list.
   */
  public static boolean parseArguments(String text, DataSet args){
    // Reads between the first '(' and the last ')', which need at least one character between
    // them. Quotes are removed, and spaces and tabs outside them are dropped. For "f(a=1, B='x y',
    // z)", a is set to "1", b to "x y", and _defaultVALUE to "z".
    boolean found = false;
    if (text == null){
      return false;
    }
    int open = text.indexOf('(');
    int close = text.lastIndexOf(')');
    if (open != -1 && close != -1 && close > open + 1){
      found = true;
      String inner = text.substring(open + 1, close);
      StringBuilder sb = new StringBuilder();
      boolean inQuote = false;
      char quote = '\'';
      // The opening quote character, single or double, is remembered so only the same character
      // ends the quoted run.
      for (int i = 0; i < inner.length(); i++){
        char c = inner.charAt(i);
        if (inQuote){
          if (c == quote){
            inQuote = false;
          }
          else{
            sb.append(c);
          }
        }
        else if (c != '\'' && c != '"'){
          // spaces and tabs outside quotes are dropped
          if (c != ' ' && c != '\t'){
            sb.append(c);
          }
        }
        else{
          quote = c;
          inQuote = true;
        }
      }
      String list = sb.toString();
      String[] items;
      // A list without commas is taken as one item.
      if (list.indexOf(',') > -1){
        items = StringUtils.split(list, true, ",");
      }
      else{
        items = new String[]{list};
      }
      // Names are lowercased and the value keeps everything after the first '='.
      for (int i = 0; i < items.length; i++){
        int eq = items[i].indexOf('=');
        if (eq != -1){
          args.setValue(items[i].substring(0, eq).toLowerCase(), items[i].substring(eq + 1));
        }
        else{
          args.setValue("_defaultVALUE", items[i]);
        }
      }
    }
    return found;
  }

  /**
   * Push a row describing the script file to the output of the request.
   */
  public static void describeScript(String filePath, RowVisitor rsb, boolean withInfoXml){
    // A phone format, or a mobile user agent in the request data, switches the info links to
    // phoneinfo. Failures in that check leave it false.
    RenderContext context = ((ServerRequest) rsb).getRenderContext();
    boolean isPhone = false;
    try{
      String format = context.flags.format;
      if (!isEmpty(format)){
        isPhone = format.equals("phone");
      }
      if (!isPhone){
        isPhone = isMobileUserAgent(context.getRequestData().getValue("data:useragent", false));
      }
    }
    catch(Exception exc){
    }
    String basePath = context.flags.basePath;
    String baseUrl = getServerBaseUrl();
    // A trailing slash is removed so joining with "/" below does not produce a double slash.
    if (baseUrl.endsWith("/")){
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }
    try{
      File file = new File(filePath);
      ScriptOperation script = new ScriptOperation(filePath);
      script.load();
      OperationInfo info = script.entry.getInfo();
      if (info != null){
        // wildcard, numbered or required parameters need the info page to be called
        boolean needsInfo = false;
        for (int i = 0; i < info.inputs.size(); i++){
          ColumnDefinition param = (ColumnDefinition) info.inputs.elementAt(i);
          if (param.name.endsWith("*") || param.name.endsWith("#") || param.required){
            needsInfo = true;
            break;
          }
        }
        // A script under basePath gets baseUrl plus its relative path with '/' separators, e.g.
        // "C:\app\x\y.rsb" under "C:\app\" gives baseUrl + "/x/y.rsb". A script outside basePath
        // gets an empty URL.
        String url;
        if (!isEmpty(info.link)){
          url = info.url;
        }
        else if (filePath.toLowerCase().indexOf(basePath.toLowerCase()) != -1){
          url = baseUrl + "/" + filePath.substring(basePath.length()).replace('\\', '/');
        }
        else{
          url = "";
        }
        rsb.setOutput("title", info.title);
        rsb.setOutput("rss:title", info.title);
        rsb.setOutput("description", info.getDescription());
        rsb.setOutput("methods", info.methods);
        rsb.setOutput("properties", info.properties);
        if (withInfoXml){
          rsb.setOutput("infoxml", info.buildInfoXml());
        }
        rsb.setOutput("url", url);
        rsb.setOutput("mdate", "" + formatTimestamp(file.lastModified()));
        rsb.setOutput("infourl", url + "?@" + (isPhone ? "phoneinfo" : "infoxml"));
        rsb.setOutput("filename", fileNameOf(filePath));
        // This overrides the rss:title set above, falling back to the file name when the info
        // title is empty.
        if (!info.title.equals("")){
          rsb.setOutput("rss:title", info.title);
        }
        else{
          rsb.setOutput("rss:title", file.getName());
        }
        // Scripts that need parameters link to their info page rather than being called directly.
        if (needsInfo){
          rsb.setOutput("rss:link", url + "?@" + (isPhone ? "phoneinfo" : "infoxml"));
        }
        else{
          rsb.setOutput("rss:link", url);
        }
        // A row is pushed only when the script loads and has info; any exception leaves the output
        // untouched.
        rsb.pushRow();
        return;
      }
    }
    catch(Exception exc){
    }
  }

  /**
   * Parse posted data into the input data set and move values from the OData
   * data namespaces to their local names.
   */
  public static void parsePostData(RenderContext context, DataSet input, String data, boolean structured){
    // Structured data goes through StructuredDataParser with the request data and input schema,
    // and other data through PostDataParser. Parse failures are logged, and the renaming pass
    // still runs.
    if (data != null && !data.equals("")){
      try{
        if (structured){
          new StructuredDataParser().parse(input, data, context.getRequestData(), input.getSchema());
        }
        else{
          new PostDataParser().parse(input, data);
        }
      }
      catch(RenderException exc){
        context.logger.error("InvalidPOSTData", exc);
      }
      try{
        Vector names = input.listNames("*", false);
        for (int i = 0; i < names.size(); i++){
          String name = (String) names.elementAt(i);
          String localName = name;
          String prefix = "";
          int index = name.indexOf(":");
          if (index > 0){
            localName = name.substring(index + 1);
            prefix = name.substring(0, index);
          }
          String nsUrl = (String) input.getNamespaces().get(prefix);
          // Names whose prefix maps to either OData data namespace, or whose prefix is literally
          // "d" or "data", are moved to their local names with all values. So "d:Name" becomes
          // "Name".
          if (nsUrl != null && (nsUrl.equals("http://schemas.microsoft.com/ado/2007/08/dataservices")
              || nsUrl.equals("http://docs.oasis-open.org/odata/ns/data")) || prefix.equals("d")
              || prefix.equals("data")){
            Vector values = input.getValues(name, false);
            input.remove(name);
            input.setValues(localName, values);
          }
        }
      }
      catch(RenderException exc){
        context.logger.error("FailedToMapOdataProperties", exc);
      }
    }
  }


  /**
   * Both sides are lowercased before matching, so "*.RSB" matches "a.rsb".
   */
  public static boolean matchesWildcardIgnoreCase(String pattern, String text){
    if (WildcardMatcher.matches(pattern.toLowerCase(),text.toLowerCase())){
      return true;
    }
    return false;
  }
  
  public static boolean matchesWildcard(String pattern, String text){
    if (WildcardMatcher.matches(pattern,text)){
      return true;
    }
    return false;
  }
  
  /**
   * True when the App Engine runtime version system property is set and non-empty.
   */
  public static boolean isGoogleAppEngine(){
    String val = System.getProperty("com.google.appengine.runtime.version");
    return !isEmpty(val);
  }
  
	/**
	 * Check that none of the parameters that are not supported on the GAE
	 * platform, i.e. cachefile or the proxy settings, are set. An RSB exception
	 * is raised if one of them is found.
	 * 
	 * @param request
	 *            the request for which to get the parameter.
	 * @param names
	 *            the names of further parameters to look for.
	 */
	public static void rejectGaeUnsupported(RowVisitor request, String[] names)
			throws RenderException {
		// The fixed parameters are checked before the caller's names, and the first one with a
		// non-empty value raises a RenderException naming it.
		String[] fileNames = { "cachefile", "proxy_server", "proxy_user",
				"proxy_password", "proxy_port" };
		for (int i = 0; i < fileNames.length; i++) {
			String value = request.getParam(fileNames[i]);
			if (value != null && !value.equals("")) {
				throw new RenderException("", fileNames[i]
						+ " doesn't support in GAE platform.");
			}
		}
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				String value = request.getParam(names[i]);
				if (value != null && !value.equals("")) {
					throw new RenderException("", names[i]
							+ " doesn't support in GAE platform.");
				}
			}
		}
	}
	
  // patterns used to recognize the user agents of mobile browsers
  private static final String MOBILE_AGENT_REGEX = 
    ".*(android|avantgo|blackberry|blazer|compal|elaine|fennec|hiptop|iemobile|ip(hone|od|ad)|iris|kindle|lge |maemo|midp|mmp|opera m(ob|in)i|palm( os)?|phone|p(ixi|re)\\/|plucker|pocket|psp|symbian|treo|up\\.(browser|link)|vodafone|wap|windows (ce|phone)|xda|xiino).*"; 
  private static final String MOBILE_PREFIX_REGEX = 
    "(htc|lg|mot|nokia|samsun|sonyer|zte).*"; 
  /**
   * Compiled on first use by isMobileUserAgent and kept for later calls.
   */
  private static Pattern mobileAgentPattern = null; 
  private static Pattern mobilePrefixPattern = null; 

  // Checks whether a user agent string belongs to a mobile browser, first against
  // the whole string and then against its first six characters.
  public static boolean isMobileUserAgent(String s) {
    if (isEmpty(s)) {
      return false;
    }
    if (mobileAgentPattern == null) {
      mobileAgentPattern = Pattern.compile(MOBILE_AGENT_REGEX, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);  
    }
    Matcher matcher = mobileAgentPattern.matcher(s);
    // The keyword expression is wrapped in .* on both ends, so matches succeeds when a listed
    // keyword appears anywhere, in any case.
    if (matcher.matches()) { 
      return true;
    }
    // Only strings longer than six characters get the vendor-prefix test, which runs on their
    // first six characters alone.
    if (s.length() > 6) {
      if (mobilePrefixPattern == null) {
        mobilePrefixPattern = Pattern.compile(MOBILE_PREFIX_REGEX, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
      }
      String prefix = s.substring(0, 6);
      matcher = mobilePrefixPattern.matcher(prefix);
      if (matcher.matches()) {
        return true;
      }
    }
    return false;
  }
  
  
  
  /**
   * Returns the runtime package name of the object's class.
   */
  public static   String packageNameOf(Object obj){
	  return obj.getClass().getPackage().getName();    
  }
  
  
  /**
   * Both enumerations wrap the live key set of the map.
   */
  public static Enumeration enumerateKeys(HashMap map){
    
    return Collections.enumeration(map.keySet());
  }
  
  public static Enumeration enumerateMapKeys(Map map){
    
    return Collections.enumeration(map.keySet());
  }
  
  /**
   * Looks in java:/comp/env for jdbc/ followed by key. A missing naming context, a missing entry
   * or a wrong type all give null.
   */
  public static DataSource lookupDataSource(String key){
    try{
      InitialContext ctx = new InitialContext();
      Context envContext = (Context)ctx.lookup("java:/comp/env");
      return (DataSource) envContext.lookup("jdbc/" + key);
    }
    catch(Exception exc){
    }
    return null;
  }
  
  
  
  
  
  /**
   * Tries two sources in order: a driverClassName field on the data source, then the URL of a real
   * connection mapped through driverClassFor. A null data source gives null, and failure of the
   * second step raises DatabaseConnection.
   */
  public static String detectDriverClassName(DataSource dataSource) throws RenderException{
	    if(dataSource == null) return null;
	    
	    //1.Let's try to get driver name from data source
	    try{
	      // getDeclaredField finds only fields declared on the concrete class, so a superclass
	      // field fails here and falls through to the connection test.
	      Field  driverClassNameField = dataSource.getClass().getDeclaredField("driverClassName");	      
	      if (driverClassNameField!=null){
	    	driverClassNameField.setAccessible(true);
	        if (driverClassNameField.get(dataSource)!=null){
	          return driverClassNameField.get(dataSource).toString();
	        }
	      }
	    }
	    catch(Exception exc){
	      
	    }
	    //2.Try to get by making a real connection and retrieve connection URL from metadata
	    try{
	      // Opening a connection just to read its URL; it is closed in finally whether or not
	      // mapping succeeds.
	      Connection  connect = null;
	      try{
	        connect = dataSource.getConnection();
	        return RsbUtils.driverClassFor(connect.getMetaData().getURL());
	      }
	      finally{
	        if (connect!= null){
	          connect.close();
	        }
	      }
	      
	    }
	    catch(Exception exc){
	      throw new RenderException("DatabaseConnection", CodedException.messageOf(exc));
	    } 
	  }
  
  
  
  
  /**
   * Set once openConnection has thrown, and never cleared in this class.
   */
  private static boolean dbUnavailable = false;
  private static Connection defaultConnection = null;
  
  /**
   * The connection is opened on the first call and the same one is given to every later call.
   * After one failure this returns null without retrying for as long as the class stays loaded. A
   * null result caused by missing configuration does not set the flag.
   */
  public static synchronized Connection getDefaultConnection() throws RenderException{
    if (dbUnavailable){
      //don't bother trying
      return null;
    }
    try{
      // A null result from openConnection leaves defaultConnection null, so the next call tries
      // again.
      if (defaultConnection == null) {
        defaultConnection = openConnection(APP_DB_ENV_VAR);
      }
      return defaultConnection;
    }
    catch(RenderException exc){
      dbUnavailable = true;
      throw exc;
    }    
  }
  
  /**
   * A JNDI data source takes precedence over the environment variable of the same name. In either
   * case, a driver class found for it is loaded before connecting. A missing or empty variable
   * gives null, and any exception becomes a DatabaseConnection error with the stack trace.
   */
  private static Connection openConnection(String connectionName)
      throws RenderException {

    try {
      // first try to lookup a data source
      DataSource ds = lookupDataSource(connectionName);
      if (ds != null) {
       String driverClass = detectDriverClassName(ds);        
        if (!isEmpty(driverClass)) {
          Class.forName(driverClass);
        }
        return ds.getConnection();
      }
      // if not found, let's try to lookup a system environment variable
      String url = System.getenv().get(connectionName);
      if (url == null || url.length() == 0) {
        // return null in this case
        return null;
      }
      // load the connection
      String driverClass = driverClassFor(url);
      if (!isEmpty(driverClass)) {
        Class.forName(driverClass);
      }
      return DriverManager.getConnection(url);
    } catch (Exception exc) {
      throw new RenderException("DatabaseConnection",CodedException.stackTraceToString(exc));
    }
  }
  
  
  /**
   * Returns null when there is no context, no database operation is configured, or the script is
   * empty. Otherwise it runs the script through that operation in a child context, with copied
   * flags and handlerName cleared, and returns the data value of the first result row.
   */
  public static String executeDatabaseScript(RenderContext context, String script) 
      throws RenderException{    
    if (context == null || isEmpty(ConnectorRuntime.DATABASE_OPERATION) ||
        isEmpty(script)){
      return null;
    }
    else{            
      RenderContext cloneContext = context.createChild(context.getServerRequest(), 
          context.getOutputFlags(), context.attributes);
      cloneContext.flags = FeatureFlags.copy(context.flags);
      cloneContext.flags.handlerName = null;
      //now play with the clone
      RowVisitor rsb = new ServerRequest(cloneContext);      
      Property params = rsb.newResult();
      params.set("type", "database");      
      params.set("script", script);
      Property[] result = rsb.invoke(ConnectorRuntime.DATABASE_OPERATION, params);
      if (result!=null && result.length >0){
        if (result[0]!=null){
          return result[0].get("data");
        }
        else{
          return null;
        }
      }
      else{
        //something is wrong, we can't get the result.
        return null;
      }      
    }
  }
    
  /**
   * Maps a JDBC URL to a driver class name by subprotocol. The derby and sqlserver forms must
   * begin the URL, while the rest may appear anywhere in it. A derby URL with "//" selects the
   * client driver and any other derby URL the embedded one. Unknown URLs give null, which
   * openConnection takes as no driver to load.
   */
  public static String driverClassFor(String dbUrl) {    
		if (dbUrl.startsWith("jdbc:derby:")) {
			if (dbUrl.startsWith("jdbc:derby://")) {
				return "org.apache.derby.jdbc.ClientDriver";
			} else {
				return "org.apache.derby.jdbc.EmbeddedDriver";
			}			
		}else 	if (dbUrl.startsWith("jdbc:sqlserver:")) {
			return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		}		
		else if (dbUrl.contains("jdbc:google:")) {
			return "com.google.cloud.sql.Driver";
		} 		
		else if (dbUrl.contains("jdbc:mysql:")) {
			return "cdata.jdbc.mysql.MySQLDriver";
		} else if (dbUrl.contains("jdbc:oracle:")) {
			return "oracle.jdbc.OracleDriver";
		} else if (dbUrl.contains("jdbc:sqlite:")) {
			return "org.sqlite.JDBC";
		} else if (dbUrl.contains("jdbc:postgresql:")) {
			return "org.postgresql.Driver";
		} else if (dbUrl.contains("jdbc:cdata:postgresql:")) {
			return "cdata.jdbc.postgresql.PostgreSQLDriver";
		} else if (dbUrl.contains("jdbc:db2:")) {
			return "com.ibm.db2.jcc.DB2Driver";
		} else if (dbUrl.contains("jdbc:cdata:mysql:")) {
			return "cdata.jdbc.mysql.MySQLDriver";
		} else {
			return null;
		}
	}

  /**
   * Applies CORS settings from secProps to the current request. code[0] reports 0, or 403 for a
   * rejected origin, or 405 for a rejected method, alongside the thrown RenderException. The
   * method returns true only for an OPTIONS preflight that was accepted; output is then switched
   * to raw bytes so the caller can send headers alone.
   */
  public static boolean applyCorsHeaders(ResponseWrapper response,
			Property secProps, ServerRequest context, int[] code)
			throws RenderException {
    // code is an out-parameter, reset first so a disabled or accepted request reports 0.
    code[0] = 0; 
		// Check here is CORS has been enabled
		if (!StringUtils.toBooleanOrDefault(secProps.get("EnableCORS"), false))
			return false;
		RequestInfo req = RequestHolder.getCurrent().getRequestInfo();
		String method = req.getMethod();
		String info = null;

		// check here if an origin header is sent, otherwise this is a normal
		// request
		String origin = req.getHeader("Origin");
		String allowOrigin = secProps.get("CORSAllowOrigin");
		String allowMethod = secProps.get("CORSAllowMethods");
		String allowedOrigin = null;
		boolean allowAllDomains = StringUtils.toBooleanOrDefault(
				secProps.get("CORSAllowAllDomains"), false);

		// Origin checks apply only when the request carries an Origin header; without one, no
		// origin is echoed back.
		if (!isEmpty(origin)) {
			if (allowAllDomains) {
				// all domains are allowed
				allowedOrigin = origin;
			} else if (isEmpty(allowOrigin)) {
        code[0] =  403; 
				info = "CORS Error: The 'Access-Control-Allow-Origin' is empty. Please check your CORS settings";
			} else {
				// A configured "*" is echoed back literally. A list is compared entry by entry,
				// ignoring case, and the matching request origin is echoed.
				if (allowOrigin.equals("*")) {
					allowedOrigin = allowOrigin;
				} else {
          String[] allowedValues = StringUtils.split(allowOrigin, true,
					    ",");
					// check for allowed origins
					for (int i = 0; allowedValues != null
							&& i < allowedValues.length; i++) {
						if (equalsIgnoreCaseNullSafe(origin,
								allowedValues[i])) {
							allowedOrigin = origin;
							break;
						}
					}
	        if (allowedOrigin == null) {
	          code[0] =  403; 
            info = "CORS Error: 403 Forbidden. The 'Access-Control-Allow-Origin' does not contain the origin '"
                + origin + "'. Please check your CORS settings";
	        }
				}
			}

			// Every rejection is logged through log.service before it is thrown.
			if (!isEmpty(info)) {
				LogService log = (LogService) context
						.getService("log.service");
				log.log(info);
				throw new RenderException("CORS Error", info);
			}

			// The method test is a case-sensitive substring search: "GET,POST" accepts "GET" and
			// rejects "get".
			if (!isEmpty(allowMethod)
					&& !allowMethod.contains(method)) {
        code[0] =  405; 
        info = "CORS Error: The HTTP method '" + method
            + "' is not allowed. The 'Access-Control-Allow-Methods' does not contain the method '" + method
            + "'. Please check your CORS settings";
				LogService log = (LogService) context
						.getService("log.service");
				log.log(info);
				throw new RenderException("CORS Error", info);
			}
		}
		// start writing the headers out
		Property headers = response
				.getProperty("_httpheaders");
		// Headers are written for plain and preflight requests alike. Allow-Origin is set only
		// when an origin was accepted above.
		String allowCredentials = secProps.get("CORSAllowCredentials");
		if (!isEmpty(allowedOrigin))
			headers.set("Access-Control-Allow-Origin", allowedOrigin);
		if (allowCredentials.equalsIgnoreCase("true"))
			headers.set("Access-Control-Allow-Credentials", "true");
		// Plain requests stop here with false; the remaining headers belong to the preflight
		// response.
		if (!equalsIgnoreCaseNullSafe(method, "options"))
			return false;
		if (!isEmpty(secProps.get("CORSAllowMethods")))
			headers.set("Access-Control-Allow-Methods",
					secProps.get("CORSAllowMethods"));
		String toAllow = req.getHeader("Access-Control-Request-Headers");
		String allowHeaders = secProps.get("CORSAllowHeaders");
		// With "*" configured, the requested headers are echoed back. Otherwise they are checked
		// against the list, which only logs a warning, and the configured list is sent.
		if (!isEmpty(allowHeaders) && allowHeaders.equals("*")
				&& toAllow != null) {
			headers.set("Access-Control-Allow-Headers", toAllow);
		} else {
			checkAllowedHeaders(context, toAllow, allowHeaders);
			headers.set("Access-Control-Allow-Headers", allowHeaders);
		}
		// Vary: Origin is added only together with Max-Age.
		if (!isEmpty(secProps.get("CORSMaxAge"))) {
			headers.set("Access-Control-Max-Age", secProps.get("CORSMaxAge"));
			headers.set("Vary", "Origin");
		}
    Property responseContext = response.getProperty("_context");
    if (equalsIgnoreCaseNullSafe(method, "options")){
        responseContext.set("settings:outputFormat", "raw_response_bytes");
        return true;
    }
		return false;
	}
  
  /**
   * Compares requested header names against the allowed list without regard to case. Only the
   * first disallowed header is logged as a warning, and nothing is thrown. Nothing is checked when
   * either split result is null.
   */
  private static void checkAllowedHeaders(RowVisitor context, String requestHeaders, String allowHeaders){
    HashMap allowedHeaders = new HashMap();
    String[] headers = StringUtils.split(requestHeaders, true, ",");
    String[] allowHdrs = StringUtils.split(allowHeaders, true, ",");
    String info;
    if (allowHdrs != null && headers != null) {
      for (String s : allowHdrs)
        allowedHeaders.put(s.toLowerCase(), s);        
      for (String s : headers) {// Request headers
        if(!allowedHeaders.containsKey(s.toLowerCase())){
          // LOG the message and return
          info = "The header '" + s
              + "' is not allowed. The 'Access-Control-Allow-Headers' list does not contain the header '"
              + s + "'. Please check your CORS settings";
          LogService log = (LogService) context.getService("log.service");
          log.log("warning", info);
          break;          
        }
      }
    }
  }
  
  /**
   * Removes every value whose name matches server:* from the data set; null is ignored.
   */
  public static void addServerHeader(DataSet resp) throws RenderException{
    if (resp!=null){
      resp.remove("server:*");
            
    }
    
  }
  
	/**
	 * A numeric string is used directly as the mask. Otherwise the protocol names, split on
	 * commas, semicolons and whitespace, are matched in any case and OR their bit groups together.
	 * "TLSv1.2, tls1.3" gives 0xc00 | 0x3000 = 0x3c00. Empty input, a failed parse, or no known
	 * names gives -1.
	 */
	public static int parseSslProtocols(String sslProtocols) {
    int sslprotocols = -1;
    
    if ( !isEmpty(sslProtocols)){
      
      if (StringUtils.isNumeric(sslProtocols)){
        //ssl protocols has a number, process it as is
        try{
          sslprotocols = StringUtils.parseIntOr(sslProtocols, -1);
        }      
        catch(Throwable exc){
          
        }      
      }      
      else{
       //set proto with a list of protocols,the typical way to set them all
       int proto = 0;
       
       String[] items =StringUtils.split(sslProtocols, true, 
           ",; \t\n");
       // Unknown names are skipped without error.
       for (int i = 0; i <items.length; i++ ){
         String item = toLowerKey(items[i]);
         if (item.equals("sslv2") || item.equals("ssl2")){
           proto |= 0xc; 
         }
         else if (item.equals("sslv3") || item.equals("ssl3")){
           proto |= 0x30; 
         }
         else if (item.equals("tlsv1.0") || item.equals("tls1.0") 
             || item.equals("tls1") || item.equals("tlsv1")){
           proto |= 0xc0; 
         }
         else if (item.equals("tlsv1.1") || item.equals("tls1.1")){
           proto |= 0x300; 
         }
         else if (item.equals("tlsv1.2") || item.equals("tls1.2")){
           proto |= 0xc00; 
         }
         else if (item.equals("tlsv1.3") || item.equals("tls1.3")){
           proto |= 0x3000; 
         }         
       }
       if (proto!=0){
         sslprotocols = proto;
       }
      }
     
    }     
    return  sslprotocols;  
  }
	
  /**
   * Parse the client hosts out of an X-Forwarded-For or Forwarded header value.
   * @param xForHeader the header value
   */
  public static String[] parseForwardedFor(String xForHeader){

    // Returns the client hosts in header order, stripped of ports and IPv6 brackets. A null or
    // empty header gives an empty array.
    String[] forwardedFor;

    if (!isEmpty(xForHeader)) {
      forwardedFor = StringUtils.split(xForHeader, true, ",");
      if (forwardedFor!=null && forwardedFor.length > 0)  {   
        //check now for Forwarded: for ={host:port}, trying to file a X-Forwarder-For equivalent
        if (forwardedFor[0].contains("=")){
        	Vector newForwards = new Vector();
          for (int i = 0; i < forwardedFor.length; i++ ){
            //we are going to use a more simplfied parsing since we just expect this
            //value to have semicolon separated "for= value;" entries
            String[] forEntry = StringUtils.split(forwardedFor[i], true, ";");
            boolean hasFor = false;
            if (forEntry!=null && forEntry.length > 0){
              for (int j = 0; j<forEntry.length; j++){
                if (!isEmpty(forEntry[j])){
                  int index = forEntry[j].indexOf('=');
                  if (index > -1 && forEntry[j].length() > index + 1){
                    String name = forEntry[j].substring(0, index);
                    String value = forEntry[j].substring(index + 1);
                    if (equalsIgnoreCaseNullSafe(name, "for")){
                      newForwards.add(value);
                      hasFor = true;
                      break;
                    }                    
                  }
                }                                
              }              
            }
            if (!hasFor){
              newForwards.add("unknown");
            }
          }
          forwardedFor = (String[])newForwards.toArray(new String[0]);
        }
        
        //now process the entries for host:port, we are going to 
        //only get the host from this request
        for (int i = 0; i < forwardedFor.length; i++){          
          if (!isEmpty(forwardedFor[i])){
            String[] items = StringUtils.split(forwardedFor[i], false, ":");
            if (items!=null && (items.length==2 || items.length == 9 || forwardedFor[i].contains("]:"))){
              forwardedFor[i] = forwardedFor[i].substring(0,forwardedFor[i].lastIndexOf(':'));
            }
            
            //check for IPV6 format
            if(forwardedFor[i].startsWith("[") && forwardedFor[i].endsWith("]")){
              forwardedFor[i] = forwardedFor[i].substring(1, forwardedFor[i].length()-1);
            }
          }
        }
        return forwardedFor;
      }
            
    }
    return new String[0];
  }

  /**
   * The prefix of the keys the cache keyword keeps output under.
   */
  public static String getKeyPrefix() {
    // Returns ConnectorRuntime.LOCAL_CACHE_PREFIX as is.
    return ConnectorRuntime.LOCAL_CACHE_PREFIX;
  }

  /**
   * Records that the cached output under the key was served.
   */
  public static void markAccessed(RenderContext context, String key) {
    // Stores the current epoch milliseconds in the runtime cache under "accessed:" followed by the
    // key, replacing any earlier time.
    ConnectorRuntime.getCache().put("accessed:" + key, Long.valueOf(System.currentTimeMillis()));
  }
  
  
  
}
