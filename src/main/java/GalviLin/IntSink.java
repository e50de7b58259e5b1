package GalviLin;

/**
 * Receives integers.
 */
public interface IntSink
{			
	/**
	 * Accept an integer.
	 * @param n integer.
	 */	
	void accept(int n);
}
