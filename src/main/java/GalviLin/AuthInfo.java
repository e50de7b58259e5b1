package GalviLin;

/**
 * The credentials and connection settings a call passes on to the operation it runs: HTTP
 * authentication, a token, extra headers and method, the proxy and the SSL protocols.
 */
public class AuthInfo {
	/** The operation (url) the settings are for. */
	public String operation;
	public String user;
	public String password;
	public String authToken;
	public String httpMethod;
	/** 0 basic, 1 digest. */
	public int authScheme;
	/** Extra HTTP headers as written in the call. */
	public String headers;
	public String proxyHost;
	public int proxyPort;
	public String proxyUser;
	public String proxyPassword;
	/** 0 basic, 1 digest. */
	public int proxyAuthScheme;
	/** 0 automatic, 1 always, 2 never, 3 tunnel. */
	public int proxySslType;
	/** The SSL protocols as RsbUtils.parseSslProtocols gives them. */
	public int sslProtocols;
}
