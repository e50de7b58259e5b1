package GalviLin;

/**
 * The data source refused the OAuth access token as expired; OAuthConnection then gets a new one
 * and tries the call once more.
 */
public class TokenExpiredException extends RuntimeException {
	public TokenExpiredException(String message) {
		super(message);
	}
}
