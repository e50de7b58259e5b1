package GalviLin;

class ExtensionsVisitor extends SequenceBase {
	FirstField first;
	SecondField second;
	ThirdField third;
	
	public ExtensionsVisitor() {
		super();
		first = new FirstField();
		second = new SecondField();
		third = new ThirdField();
		
		tagNumber = 48;
	}
	
	@Override
	public void encode(BinaryWriter arg) throws ProtocolException {
		BinaryWriter tempBits = new BinaryWriter();

		first.encode(tempBits);
		second.encode(tempBits);
		third.encode(tempBits);
		
		tempBits.writeTag(tagNumber);
		arg.write(tempBits.toByteArray());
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
		
		return decodeTail(data, spec);
	}
}
