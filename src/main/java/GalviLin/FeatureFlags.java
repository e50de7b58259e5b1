package GalviLin;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The state of one request that its scripts share: the script sections running (innermost on
 * top), the info of each operation by file name, the script file run, and the request's mode and
 * output format.
 */
public class FeatureFlags {
	/** The ScriptElements running, innermost on top. */
	public Stack elements = new Stack();
	/** The OperationInfo of each script run, by file name. */
	public Hashtable operations = new Hashtable();
	/** The ids of the templates being rendered, innermost on top. */
	public Stack scriptStack = new Stack();
	/** Names of items that a rendered template gets from the context rendering it. */
	public Vector globalNames = new Vector();
	/** The path of the script file the request runs. */
	public String sourceFile;
	/** "info" when the request asks for a script's info instead of running it. */
	public String mode;
	/** The requested output format (rss, json, iqy, wsdl ...), or null. */
	public String format;
	/** The variant of the output format ("aws" for swagger and oas), or null. */
	public String formatVariant;
	/** The request's format arguments ("@json", "@html" ...), each preceded by a tab. */
	public String log;
	/** The scripts folder: "~" and relative script paths start from it. */
	public String basePath;
	/** The handler the request was routed to, or null. */
	public String handlerName;
	/** Set when the response's Content-Type is chosen elsewhere than by the output format. */
	public String extra;
	/** The names of the items a master (.rst) script receives. */
	public Vector masterNames = new Vector();

	/** The query string rebuilt from the request's inputs. */
	public String queryString;
	/** The base URL of the runtime that serves the request. */
	public String baseUrl;
	/** The serial number the request runs under. */
	public String serialNumber;
	/** The proxy outgoing HTTP calls use (settings proxy_*), or null. */
	public String proxyServer;
	public String proxyPort;
	public String proxyUser;
	public String proxyPassword;
	public String proxySsl;
	public String proxyAuthScheme;
	public String proxyAuto;
	/** The SSL protocols outgoing calls may use (RsbUtils.parseSslProtocols), -1 for the default. */
	public int sslEnabledProtocols = -1;
	/** Copy each "up_"-prefixed input to the name without the prefix. */
	public boolean passUploadFields;
	/** Items leave the dispatcher as copies and are emptied once written. */
	public boolean detachItems;
	/** The bytes an info format (infoxml, wsdl, iqy ...) built, sent by PassThroughRenderer. */
	public byte[] output;
	/** The URL the results of the request go to; info inputs bind their sources from it. */
	public String destUrl;
	/** The name the request's log lines (the _log item) are written under, or null. */
	public String logName;

	/**
	 * A copy that a request cloned from this one starts with.
	 */
	public static FeatureFlags copy(FeatureFlags flags) {
		FeatureFlags copy = new FeatureFlags();
		copy.operations = (Hashtable) flags.operations.clone();
		copy.globalNames = (Vector) flags.globalNames.clone();
		copy.masterNames = (Vector) flags.masterNames.clone();
		copy.sourceFile = flags.sourceFile;
		copy.mode = flags.mode;
		copy.format = flags.format;
		copy.log = flags.log;
		copy.basePath = flags.basePath;
		copy.handlerName = flags.handlerName;
		copy.extra = flags.extra;
		copy.queryString = flags.queryString;
		copy.baseUrl = flags.baseUrl;
		copy.serialNumber = flags.serialNumber;
		copy.proxyServer = flags.proxyServer;
		copy.proxyPort = flags.proxyPort;
		copy.proxyUser = flags.proxyUser;
		copy.proxyPassword = flags.proxyPassword;
		copy.proxySsl = flags.proxySsl;
		copy.proxyAuthScheme = flags.proxyAuthScheme;
		copy.proxyAuto = flags.proxyAuto;
		copy.sslEnabledProtocols = flags.sslEnabledProtocols;
		copy.passUploadFields = flags.passUploadFields;
		copy.detachItems = flags.detachItems;
		copy.destUrl = flags.destUrl;
		copy.logName = flags.logName;
		return copy;
	}

	/**
	 * Whether the numbered server-wide behaviour switch is on: the system property
	 * galvilin.flag.N set to true turns switch N on; all are off by default.
	 */
	public static boolean isEnabled(int flag) {
		return Boolean.getBoolean("galvilin.flag." + flag);
	}
}
