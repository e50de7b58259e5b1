package GalviLin;

/**
 * The kinds of a connection's metadata and how much of them a cache holds.
 */
public interface Metadata {

	/**
	 * Nothing loaded, some items loaded (a miss must be asked of the server), all loaded.
	 */
	enum LoadState {
		Empty, Partial, Full
	}

	enum ObjectType {
		Schemas, Tables, Procedures
	}
}
