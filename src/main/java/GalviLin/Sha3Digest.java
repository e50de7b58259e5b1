/*
 * Computes a digest by padding the buffered input, absorbing it into the inherited sponge state,
 * then reading bytes out of the state lanes until outputLength/8 bytes are collected; outputLength
 * defaults to 512 bits with a rate of 136 bytes.
 */
package GalviLin;

class Sha3Digest extends KeccakSponge {
	public Sha3Digest() {
		super();
		
		this.outputLength = 512;
		this.rate = 136;
	}
	
	public void setOutputBits(int outputBits) throws QueryException {
		this.outputLength = outputBits;
	}
	
	@Override
	protected byte[] squeezeOutput() {
		
		byte[] tempBlock = padMessage(this.data, this.dataLength);
		
		output = new byte[outputLength/8];
		int count = 0;
		
		while (count < outputLength/8) {
			
			absorbBlock(tempBlock, rate);
			
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 5; x++) {
					// With rate 136 only the first 17 lanes (x + 5*y below 17) are read, each low
					// byte first.
					if (x + 5*y < rate / 8) {
						
						long tempLane = state[x][y];
						for (int i = 0; i < 8; i++) {
							if (count < outputLength/8) {
								output[count] = (byte)tempLane;
								count++;
								tempLane = tempLane >> 8;
							}
						}
					}
				}
			}
			
			// Each further round absorbs a fresh zero-filled block of rate bytes before reading
			// more output.
			tempBlock = new byte[rate];
		}
		return output;
	}
	private byte[] padMessage(byte[] data, int dataLength) {
		
		// Rounds up to the next multiple of rate, always adding at least one byte: 10 bytes become
		// 136, 136 become 272.
		byte[] paddedMessage = new byte[dataLength + rate - (dataLength % rate)];
		System.arraycopy(data, 0, paddedMessage, 0, dataLength);
		
		paddedMessage[dataLength] = (byte)0x1F;
		paddedMessage[rate - 1] ^= 0x80;
		
		return paddedMessage;
	}
}
