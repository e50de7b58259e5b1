package GalviLin;

/**
 * The rows of a result on their way from the reader that fetches them to the one that takes them.
 */
public interface PageBuffer {

	/**
	 * The next row, waiting for it at most the milliseconds given (-1: as long as it takes, 0:
	 * not at all); null when none came in that time or the rows have ended.
	 */
	PageItem take(int timeoutMillis) throws Exception;

	/**
	 * Ends the buffer: its rows are dropped and a fetch waiting to put one stops.
	 */
	void close();
}
