package GalviLin;

/**
 * Tag 49 (0x31) is the DER SET tag.
 */
class SignerInfosSet extends SequenceOfBase {
	public SignerInfosSet() {
		tagNumber = 49;
	}
	
	@Override
	public void encode(DerReader writer) throws EncodingException {
    	DerReader memoryStream = new DerReader();
    	
    	for (int nLcv = 0; nLcv < elements.size(); nLcv++) {
    		if (!(elements.get(nLcv) instanceof SignerInfo)) {
    			throw new EncodingException(222, "Type validation error in SignerInfos.");
    		}
    		
    		SignerInfo entry = (SignerInfo)elements.get(nLcv);
    		entry.encode(memoryStream);
    	}
    	
    	memoryStream.writeTag(tagNumber);
    	writer.write(memoryStream.toByteArray());
	}
	
	@Override
	protected SequenceElement createElement() {
		return new SignerInfo();
	}
}
