package GalviLin;

/**
 * Declares no members; behaves exactly as BaseFeedWriter.
 */
public class ODataFeedWriterImpl extends BaseFeedWriter {
	
}
