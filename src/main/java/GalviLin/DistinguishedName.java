/*
 * Encodes a list of RelativeDistinguishedName elements as one DER SEQUENCE; createElement makes
 * each new element a RelativeDistinguishedName.
 */
package GalviLin;

class DistinguishedName extends CollectionCodec {
	/**
	 * 0x30 is the DER SEQUENCE tag.
	 */
	public DistinguishedName() {
		tag = 0x30;
	}

	@Override
	public void encode(DerWriter writer) throws CodedException {
    	DerWriter elementWriter = new DerWriter();
    	
    	for (int nLcv = 0; nLcv < elements.size(); nLcv++) {
    		// Any other element type stops the encoding before anything reaches the caller's
    		// writer.
    		if (!(elements.get(nLcv) instanceof RelativeDistinguishedName)) {
    			throw new CodedException(ErrorCodes.code222, "Type validation error in RDNSequence.");
    		}
    		
    		RelativeDistinguishedName entry = (RelativeDistinguishedName)elements.get(nLcv);
    		entry.encode(elementWriter);
    	}
    	
    	// The RDNs' joined encodings become the contents of one element with tag 0x30.
    	elementWriter.wrap(tag);
    	writer.write(elementWriter.toByteArray());
	}
	
	@Override
	protected BinaryCodecBase createElement() {
		return new RelativeDistinguishedName();
	}
}
