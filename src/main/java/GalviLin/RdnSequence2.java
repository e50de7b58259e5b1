package GalviLin;

class RdnSequence2 extends SequenceOfBase {
	/**
	 * 0x31 is the DER SET tag.
	 */
	public RdnSequence2() {
		tagNumber = 0x31;
	}

	@Override
	public void encode(DerReader writer) throws EncodingException {
    	DerReader memoryStream = new DerReader();
    	
    	for (int nLcv = 0; nLcv < elements.size(); nLcv++) {
    		if (!(elements.get(nLcv) instanceof RelativeDistinguishedName)) {
    			throw new EncodingException(222, "Type validation error in RDNSequence.");
    		}
    		
    		RelativeDistinguishedName entry = (RelativeDistinguishedName)elements.get(nLcv);
    		entry.encode(memoryStream);
    	}
    	
    	memoryStream.writeTag(tagNumber);
    	writer.write(memoryStream.toByteArray());
	}
	
	@Override
	protected SequenceElement createElement() {
		return new RelativeDistinguishedName();
	}
}
