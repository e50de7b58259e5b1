package GalviLin;

/**
 * The connection properties of a platform by position: their names and session flags.
 */
class ConfigStore {
	private static final int RECORD_SIZE = 15;
	private static final int SESSION_SLOT = 13;

	private final String[] data;

	public ConfigStore(String[] data) {
		this.data = data;
	}

	public int size() {
		return data.length / RECORD_SIZE;
	}

	public String getName(int i) {
		return data[i * RECORD_SIZE];
	}

	/**
	 * The session flag ("true" for the values kept between sessions, as OAuth tokens are).
	 */
	public String getSessionFlag(int i) {
		return data[i * RECORD_SIZE + SESSION_SLOT];
	}
}
