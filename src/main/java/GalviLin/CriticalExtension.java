package GalviLin;

/**
 * An X.509 Extension whose critical BOOLEAN is present, which DER allows only when it is TRUE:
 * extnID, critical and extnValue are all required.
 */
class CriticalExtension extends BinaryCodecBase {
	ObjectIdentifier first;
	BooleanElement second;
	ContentElement third;
	
	public CriticalExtension() {
		super();
		first = new ObjectIdentifier();
		second = new BooleanElement();
		third = new ContentElement();
		
		tag = 48;
	}
	
	@Override
	public void encode(DerWriter arg) throws CodedException {
		DerWriter fieldWriter = new DerWriter();

		first.encode(fieldWriter);
		second.encode(fieldWriter);
		third.encode(fieldWriter);
		
		fieldWriter.wrap(tag);
		arg.write(fieldWriter.toByteArray());
	}
	
	@Override
	protected int decode(byte[] data, int pos) {
		int spec = first.parse(data, pos);
		if (!first.present) {
			return spec;
		}
		
		spec = second.parse(data, spec);
		if (!second.present) {
			return spec;
		}
		
		spec = third.parse(data, spec);
		if (!third.present) {
			return spec;
		}
		
		return finishDecode(data, spec);
	}
}
