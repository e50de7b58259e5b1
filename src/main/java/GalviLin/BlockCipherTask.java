package GalviLin;

class BlockCipherTask extends BufferedCipher
{

	private int[] keyWords = new int[4];
	private int rounds = 32;
	private int flags = 0;

	/**
	 * Creates a cipher task working on 8-byte blocks.
	 *
	 * @param key
	 * @param data
	 * @param decode
	 * @param offset
	 * @param rounds
	 * @param flags
	 * @param IVs
	 */
	BlockCipherTask(byte[] key,
	      byte[] data,
	      int decode,
	      int offset,
	      int rounds,
	      int flags,
	      int IVs)
	{
		// The key is turned into four words once; every process call applies them to the current
		// 8-byte buffer.
		super(data, 8, 8, decode, offset, IVs);

		BlockCipherEngine.toKeyWords(key, keyWords);
		this.rounds = rounds;
		this.flags = flags | decode;
		keyLoaded = true;
		ready = true;
	}

	@Override
	protected void process() throws Exception
	{
		BlockCipherEngine.crypt(buffer, keyWords, rounds, flags);
	}
}
