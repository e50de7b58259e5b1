package GalviLin;

import java.net.URI;

/**
 * The parts of an absolute url.
 */
public class UrlParts {
	private URI uri;

	public UrlParts(String url) {
		uri = URI.create(url);
	}

	public String getScheme() {
		return uri.getScheme();
	}

	public String getHost() {
		return uri.getHost();
	}

	/**
	 * The port, or the scheme's default port (80 for http, 443 for https) when the url has none.
	 */
	public int getPort() {
		return uri.getPort() != -1 ? uri.getPort() : defaultPort();
	}

	private int defaultPort() {
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	public boolean isDefaultPort() {
		return getPort() == defaultPort();
	}

	public String getPath() {
		return uri.getPath();
	}
}
