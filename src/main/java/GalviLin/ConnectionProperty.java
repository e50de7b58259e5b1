package GalviLin;

/**
 * Names of the connection and global settings.
 */
public class ConnectionProperty {
	/** The normalizations applied to each parsed query, comma-separated (NormalizationSettings). */
	public static final String NormalizationOptions = "NormalizationOptions";
}
