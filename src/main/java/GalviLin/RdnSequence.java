/*
 * DER-encodes a list of RelativeDistinguishedName elements as one SEQUENCE.
 */
package GalviLin;

class RdnSequence extends CollectionCodec
{
	public RdnSequence()
	{
		// 48 is 0x30, the DER tag for a constructed SEQUENCE.
		tag = 48;
	}

	@Override
	public void encode(DerWriter bw) throws CodedException
	{
		DerWriter elementWriter = new DerWriter();
		for (int i = 0; i < elements.size(); i++)
		{
			// A non-RDN element throws before anything reaches bw, and the partly filled
			// elementWriter is discarded.
			if (!(elements.get(i) instanceof RelativeDistinguishedName))
			{
				throw new CodedException(ErrorCodes.code222, "Type validation error in RDNSequence.");
			}
			((RelativeDistinguishedName) elements.get(i)).encode(elementWriter);
		}
		elementWriter.wrap(tag);
		bw.write(elementWriter.toByteArray());
	}
	
	@Override
	protected BinaryCodecBase createElement()
	{
		return new RelativeDistinguishedName();
	}

}
