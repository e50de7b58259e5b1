/*
 * Writes and reads a tagged pair of integer values. encode puts both codecs' output inside one
 * element wrapped with this tag, and decode parses them in the same order.
 */
package GalviLin;

class CompositeBinaryDecoder extends BinaryCodecBase
{
	IntegerCodec integerCodec;
	IntegerCodec longCodec;

	public CompositeBinaryDecoder()
	{
		this.integerCodec = new IntegerCodec();
		this.longCodec = new IntegerCodec();

		this.tag = 48;
	}

	@Override
	public void encode(DerWriter bits) throws CodedException
	{
		DerWriter temp = new DerWriter();

		this.integerCodec.encode(temp);
		this.longCodec.encode(temp);

		temp.wrap(this.tag);
		bits.write(temp.toByteArray());
	}

	@Override
	protected int decode(byte[] bits, int position)
	{
		// Decoding stops early and returns the offset it reached when either value is absent, so
		// finishDecode runs only after both were parsed.
		int nextOffset = this.integerCodec.parse(bits, position);
		if (!this.integerCodec.present)
		{
			return nextOffset;
		}

		nextOffset = this.longCodec.parse(bits, nextOffset);
		if (!this.longCodec.present)
		{
			return nextOffset;
		}

		return this.finishDecode(bits, nextOffset);
	}
}
