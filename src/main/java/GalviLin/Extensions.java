package GalviLin;

class Extensions extends ExtensionListBase {	
	public Extensions() {
		// 48 (0x30) is the DER SEQUENCE tag.
		tagNumber = 48;
	}
	
	@Override
	public void encode(BitWriter writer) throws ExceptionUtils {
    	BitWriter memoryStream = new BitWriter();
    	    	
    	for (int nLcv = 0; nLcv < elements.size(); nLcv++) {
    		if (!(elements.get(nLcv) instanceof Extension)) {
    			throw new ExceptionUtils(222, "Type validation error in Extensions.");
    		}
    		
    		Extension entry = (Extension)elements.get(nLcv);
    		entry.encode(memoryStream);
    	}
    	
    	memoryStream.writeTag(tagNumber);
    	writer.write(memoryStream.toByteArray());
	}
	
	@Override
	protected BinaryCodecBase createElement() {
		return new Extension();
	}
}
