package GalviLin;

/**
 * Declares no members; behaves exactly as ODataFeedWriter.
 */
public class ODataFeedWriterImpl extends ODataFeedWriter {
	
}
