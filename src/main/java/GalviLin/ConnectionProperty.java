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

	private ConnectionProperty() {
	}
}
