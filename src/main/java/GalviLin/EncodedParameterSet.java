package GalviLin;

/**
 * Encodes a SEQUENCE of four explicitly tagged fields: algorithm identifier, algorithm parameters,
 * key size and block size.
 */
class EncodedParameterSet  extends BinaryCodecBase
{
	AlgorithmInfo oidInfo = new AlgorithmInfo();
	AlgorithmParams oidParams = new AlgorithmParams();
	IntegerCodec keySize = new IntegerCodec();
	IntegerCodec blockSize = new IntegerCodec();

	/**
	 * The defaults are key size 20 and block size 1. The second constructor starts from the same
	 * defaults before overriding them.
	 */
	public EncodedParameterSet()
	{
		// SHA-1
		oidInfo.oid.value = "1.3.14.3.2.26";
		oidInfo.parameters.setPresent(false);
		keySize.value = 20;
		blockSize.value = 1;

		// constructed SEQUENCE
		tag = 48;
	}


	public EncodedParameterSet(String oidVal, String oidParam, int keyLenOctets)
	{
		oidInfo.oid.value = "1.3.14.3.2.26";
		oidInfo.parameters.setPresent(false);
		keySize.value = 20;
		blockSize.value = 1;

		tag = 48;

		oidInfo.oid.value = oidVal;
		oidParams.algorithm.oid.value = oidParam;
		// A negative length is derived from the algorithm's bit length: 256 bits gives 32 octets.
		// Unknown algorithms are rethrown as ExceptionUtils.
		if(keyLenOctets < 0)
		{
			try
			{
				keyLenOctets = KeySizes.bitLength(AlgorithmRegistry.find(OidValue.parse(oidVal))) / 8;
			}
			catch (UnknownAlgorithmException e)
			{
				throw new ExceptionUtils(e);
			}
		}

		keySize.value = keyLenOctets;

	}

	// fields are tagged context-specific [0] to [3]
	@Override
	protected int decode(byte[] input, int offset)
	{
		// Each field is optional on input and checked in tag order, so an absent tag leaves that
		// field at its constructor value. Fields out of order are not read.
		if(peekTag(input, offset) == 160)
		{
			BinaryCodecBase encodedOid0 = new BinaryCodecBase();
			encodedOid0.setTag(160);
			offset = encodedOid0.parse(input, offset);
			oidInfo.decode(encodedOid0.content);
		}

		if(peekTag(input, offset) == 161)
		{
			BinaryCodecBase oidParam1 = new BinaryCodecBase();
			oidParam1.setTag(161);
			offset = oidParam1.parse(input, offset);
			oidParams.decode(oidParam1.content);
		}
		if(peekTag(input, offset) == 162)
		{
			BinaryCodecBase keyStuff = new BinaryCodecBase();
			keyStuff.setTag(162);
			offset = keyStuff.parse(input, offset);
			keySize.decode(keyStuff.content);
		}

		if(peekTag(input, offset) == 163)
		{
			BinaryCodecBase blockSizeStuff = new BinaryCodecBase();
			blockSizeStuff.setTag(163);
			offset = blockSizeStuff.parse(input, offset);
			blockSize.decode(blockSizeStuff.content);
		}


		present = true;
		return offset;
	}

	@Override
	public void encode(DerWriter b) throws ExceptionUtils
	{
		// Always writes all four fields, in tag order, whatever was decoded.
		DerWriter temp = new DerWriter();
		DerWriter block = new DerWriter();

		oidInfo.encode(block);
		block.wrap(160);

		temp.write(block.toByteArray());

		block = new DerWriter();
		oidParams.encode(block);
		block.wrap(161);

		temp.write(block.toByteArray());

		block = new DerWriter();
		keySize.encode(block);
		block.wrap(162);

		temp.write(block.toByteArray());

		block = new DerWriter();
		blockSize.encode(block);
		block.wrap(163);

		temp.write(block.toByteArray());

		temp.wrap(tag);
		b.write(temp.toByteArray());
	}
}
