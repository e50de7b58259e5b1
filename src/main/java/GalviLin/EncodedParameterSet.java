package GalviLin;

/**
 * Encodes a SEQUENCE of four explicitly tagged fields, the RSASSA-PSS-params: hash algorithm, mask
 * generation algorithm, salt length and trailer field.
 */
class EncodedParameterSet  extends BinaryCodecBase
{
	AlgorithmInfo hashAlgorithm = new AlgorithmInfo();
	AlgorithmParams maskGenAlgorithm = new AlgorithmParams();
	IntegerCodec saltLength = new IntegerCodec();
	IntegerCodec trailerField = new IntegerCodec();

	/**
	 * Defaults: salt length 20, trailer field 1. The second constructor starts from the same
	 * defaults before overriding them.
	 */
	public EncodedParameterSet()
	{
		// SHA-1
		hashAlgorithm.oid.value = "1.3.14.3.2.26";
		hashAlgorithm.parameters.setPresent(false);
		saltLength.value = 20;
		trailerField.value = 1;

		// constructed SEQUENCE
		tag = 48;
	}


	public EncodedParameterSet(String oidVal, String oidParam, int saltOctets)
	{
		hashAlgorithm.oid.value = "1.3.14.3.2.26";
		hashAlgorithm.parameters.setPresent(false);
		saltLength.value = 20;
		trailerField.value = 1;

		tag = 48;

		hashAlgorithm.oid.value = oidVal;
		maskGenAlgorithm.algorithm.oid.value = oidParam;
		// A negative length is derived from the algorithm's bit length: 256 bits gives 32 octets.
		// Unknown algorithms are rethrown as CodedException.
		if(saltOctets < 0)
		{
			try
			{
				saltOctets = DigestSizes.bitLength(AlgorithmRegistry.find(OidValue.parse(oidVal))) / 8;
			}
			catch (UnknownAlgorithmException e)
			{
				throw new CodedException(e);
			}
		}

		saltLength.value = saltOctets;

	}

	// fields are tagged context-specific [0] to [3]
	@Override
	protected int decode(byte[] input, int offset)
	{
		// Each field is optional on input and checked in tag order, so an absent tag leaves that
		// field at its constructor value. Fields out of order are not read.
		if(peekTag(input, offset) == 160)
		{
			BinaryCodecBase hashTag = new BinaryCodecBase();
			hashTag.setTag(160);
			offset = hashTag.parse(input, offset);
			hashAlgorithm.decode(hashTag.content);
		}

		if(peekTag(input, offset) == 161)
		{
			BinaryCodecBase maskGenTag = new BinaryCodecBase();
			maskGenTag.setTag(161);
			offset = maskGenTag.parse(input, offset);
			maskGenAlgorithm.decode(maskGenTag.content);
		}
		if(peekTag(input, offset) == 162)
		{
			BinaryCodecBase saltTag = new BinaryCodecBase();
			saltTag.setTag(162);
			offset = saltTag.parse(input, offset);
			saltLength.decode(saltTag.content);
		}

		if(peekTag(input, offset) == 163)
		{
			BinaryCodecBase trailerTag = new BinaryCodecBase();
			trailerTag.setTag(163);
			offset = trailerTag.parse(input, offset);
			trailerField.decode(trailerTag.content);
		}


		present = true;
		return offset;
	}

	@Override
	public void encode(DerWriter b) throws CodedException
	{
		// Always writes all four fields, in tag order, whatever was decoded.
		DerWriter temp = new DerWriter();
		DerWriter block = new DerWriter();

		hashAlgorithm.encode(block);
		block.wrap(160);

		temp.write(block.toByteArray());

		block = new DerWriter();
		maskGenAlgorithm.encode(block);
		block.wrap(161);

		temp.write(block.toByteArray());

		block = new DerWriter();
		saltLength.encode(block);
		block.wrap(162);

		temp.write(block.toByteArray());

		block = new DerWriter();
		trailerField.encode(block);
		block.wrap(163);

		temp.write(block.toByteArray());

		temp.wrap(tag);
		b.write(temp.toByteArray());
	}
}
