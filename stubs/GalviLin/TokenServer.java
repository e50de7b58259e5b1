package GalviLin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Stand-in for an OAuth authorization server, for tests and runs on loopback only. GET or POST
 * /token with grant_type=client_credentials (client_id and client_secret as configured) issues
 * an access token and a refresh token; grant_type=refresh_token (a refresh token it issued and
 * has not replaced) issues new ones and retires the old refresh token. The answer is an RSS
 * feed of one item with oauthaccesstoken, expiresin (seconds) and oauthrefreshtoken; a refused
 * request answers 400 or 401.
 */
public class TokenServer implements HttpHandler {
	private final String clientId;
	private final String clientSecret;
	private final HttpServer server;
	private final Hashtable accessExpiry = new Hashtable();
	private final Hashtable refreshTokens = new Hashtable();
	/** The lifetime given to new tokens, in seconds. */
	public volatile int expiresIn = 3600;
	public volatile int issued;
	public volatile int refreshed;

	public TokenServer(String clientId, String clientSecret) throws Exception {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", this);
		server.start();
	}

	/** The token endpoint's URL. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
	}

	public void stop() {
		server.stop(0);
	}

	/** Whether the access token was issued here and has not expired. */
	public synchronized boolean isValid(String accessToken) {
		Long expiry = accessToken == null ? null : (Long) accessExpiry.get(accessToken);
		return expiry != null && expiry.longValue() > System.currentTimeMillis();
	}

	/** Ends the lifetime of every access token issued so far. */
	public synchronized void expireAll() {
		accessExpiry.clear();
	}

	public void handle(HttpExchange ex) {
		try {
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			Hashtable p = new Hashtable();
			String all = (query == null ? "" : query) + "&" + body;
			String[] pairs = all.split("&");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0) {
					p.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
				}
			}
			String grant = (String) p.get("grant_type");
			int status = 200;
			String answer;
			synchronized (this) {
				if ("client_credentials".equals(grant) && clientId.equals(p.get("client_id")) && clientSecret.equals(p.get("client_secret"))) {
					issued++;
					answer = issue();
				} else if ("refresh_token".equals(grant) && p.get("refresh_token") != null && refreshTokens.remove(p.get("refresh_token")) != null) {
					refreshed++;
					answer = issue();
				} else {
					status = "client_credentials".equals(grant) || "refresh_token".equals(grant) ? 401 : 400;
					answer = "invalid_grant";
				}
			}
			byte[] out = answer.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/rss+xml" : "text/plain");
			ex.sendResponseHeaders(status, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			ex.close();
		}
	}

	private String issue() {
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessExpiry.put(access, Long.valueOf(System.currentTimeMillis() + expiresIn * 1000L));
		refreshTokens.put(refresh, access);
		return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>token</title><item>"
				+ "<oauthaccesstoken>" + access + "</oauthaccesstoken><expiresin>" + expiresIn + "</expiresin>"
				+ "<oauthrefreshtoken>" + refresh + "</oauthrefreshtoken></item></channel></rss>";
	}
}
