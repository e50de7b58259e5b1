/*
 * Encodes its SignerInfo elements into a scratch writer, wraps them with tag 49 and writes the
 * result; any element of another class aborts with a CodedException, and decoding creates
 * SignerInfo elements.
 */
package GalviLin;

class SignerInfosSet extends CollectionCodec {
	public SignerInfosSet() {
		tag = 49;
	}
	
	@Override
	public void encode(DerWriter writer) throws CodedException {
    	DerWriter elementWriter = new DerWriter();
    	
    	for (int nLcv = 0; nLcv < elements.size(); nLcv++) {
    		if (!(elements.get(nLcv) instanceof SignerInfo)) {
    			throw new CodedException(ErrorCodes.code222, "Type validation error in SignerInfos.");
    		}
    		
    		SignerInfo entry = (SignerInfo)elements.get(nLcv);
    		entry.encode(elementWriter);
    	}
    	
    	elementWriter.wrap(tag);
    	writer.write(elementWriter.toByteArray());
	}
	
	@Override
	protected BinaryCodecBase createElement() {
		return new SignerInfo();
	}
}
