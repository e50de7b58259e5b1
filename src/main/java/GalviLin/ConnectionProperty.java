package GalviLin;

/**
 * Names of connection and global settings.
 */
public final class ConnectionProperty {
	/** The most pages a paged reader buffers. */
	public static final String PageBufferMaxPages = "PageBufferMaxPages";
	/** The format of date values given as procedure parameters. */
	public static final String SourceDatetimeStringFormat = "SourceDatetimeStringFormat";
	/** The normalizations applied to each parsed query, comma-separated (NormalizationSettings). */
	public static final String NormalizationOptions = "NormalizationOptions";
	/** OAuth is used: '*' when the GetOAuthAccessToken script exists, 'Always' regardless. */
	public static final String UseOAuth = "UseOAuth";
	/** The connection string carries an OAuth token of its own. */
	public static final String HasEmbeddedOAuthToken = "HasEmbeddedOAuthToken";
	/** Comma-separated names of settings that authenticate without OAuth when given. */
	public static final String XAuthProperties = "XAuthProperties";

	private ConnectionProperty() {
	}
}
