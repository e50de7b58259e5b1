/*
 * Encodes its elements as one DER structure with tag 48: each Extension is encoded into a scratch
 * writer, the result is wrapped in the tag and written out, and a non-Extension element stops
 * encoding with a CodedException.
 */
package GalviLin;

class Extensions extends CollectionCodec {	
	public Extensions() {
		tag = 48;
	}
	
	@Override
	public void encode(DerWriter writer) throws CodedException {
    	DerWriter elementWriter = new DerWriter();
    	    	
    	for (int nLcv = 0; nLcv < elements.size(); nLcv++) {
    		if (!(elements.get(nLcv) instanceof Extension)) {
    			throw new CodedException(ErrorCodes.code222, "Type validation error in Extensions.");
    		}
    		
    		Extension entry = (Extension)elements.get(nLcv);
    		entry.encode(elementWriter);
    	}
    	
    	elementWriter.wrap(tag);
    	writer.write(elementWriter.toByteArray());
	}
	
	@Override
	protected BinaryCodecBase createElement() {
		return new Extension();
	}
}
