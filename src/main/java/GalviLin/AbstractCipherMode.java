/*
 * Implements the chaining modes on top of a single-block primitive. Each mode loads bytes into the
 * shared block array, calls processBlock to transform it in place, and copies the result out. CBC,
 * OFB, CFB and their 8-bit variants start from iv and write the final register back to iv, so
 * consecutive calls continue one chain. doFinal is the entry point: it routes counter mode to
 * encryptCtr and mode 5 to encryptCts, and otherwise pads the input as paddingMode requires before
 * calling transformBlocks.
 */
package GalviLin;

abstract class AbstractCipherMode extends CipherEngineBase {

    protected AbstractCipherMode(
            byte[] initValue,
            int streamFeedbackBits,
            int paddingType,
            int cipherMode,
            int blockSize,
            int feedbackBitSize) {
        super(initValue, streamFeedbackBits, paddingType, cipherMode, blockSize, feedbackBitSize);
    }

    @Override
    protected void encryptEcb(byte[] plaintext, int offset, int count, byte[] ciphertext, int index)
            throws Exception {
        // Each block is encrypted on its own with no chaining; the loop steps by whole blocks, so
        // count is expected to be a multiple of blockSize.
        while (count > 0) {
            System.arraycopy(plaintext, offset, block, 0, blockSize);
            offset += blockSize;
            processBlock();
            System.arraycopy(block, 0, ciphertext, index, blockSize);
            index += blockSize;
            count -= blockSize;
        }
    }

    @Override
    protected void encryptCbc(byte[] plaintext, int offset, int count, byte[] ciphertext, int index)
            throws Exception {
        System.arraycopy(iv, 0, block, 0, blockSize);

        while (count > 0) {
            // block still holds the previous ciphertext, or the IV on the first pass, so XOR-ing
            // the plaintext into it gives the chained input for encryption.
            for (int x = 0; x < blockSize; x++) {
                block[x] = (byte) ((block[x]) ^ (plaintext[offset++]));
            }
            processBlock();
            System.arraycopy(block, 0, ciphertext, index, blockSize);
            index += blockSize;
            count -= blockSize;
        }
        // Keeping the last ciphertext block as the new IV lets a following call chain on from this
        // output, as the second call in encryptCts does.
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void encryptOfb(byte[] plaintext, int offset, int count, byte[] ciphertext, int index)
            throws Exception {
        int end;

        System.arraycopy(iv, 0, block, 0, blockSize);

        while (count > 0) {
            // The keystream is the IV encrypted again and again in place; plaintext never enters
            // block, so a short last block just uses the first end bytes.
            processBlock();

            end = Math.min(count, blockSize);
            for (int x = 0; x < end; x++, count--) {
                ciphertext[index++] = (byte) ((block[x]) ^ (plaintext[offset++]));
            }
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void encryptOfb8(byte[] plaintext, int offset, int count, byte[] ciphertext, int index)
            throws Exception {
        System.arraycopy(iv, 0, block, 0, blockSize);
        // fc keeps a copy of the shift register from before processBlock overwrites it.
        byte[] fc = new byte[blockSize];
        while (count > 0) {
            System.arraycopy(block, 0, fc, 0, blockSize);

            processBlock();
            ciphertext[index++] = (byte) ((block[0]) ^ (plaintext[offset++]));

            count--;
            // The keystream byte must be moved to the end before the copy below overwrites
            // block[0]; the register becomes the old register shifted left one byte plus that
            // keystream byte.
            block[blockSize - 1] = block[0];
            System.arraycopy(fc, 1, block, 0, blockSize - 1);
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void encryptCfb8(byte[] plaintext, int offset, int count, byte[] ciphertext, int index)
            throws Exception {
        System.arraycopy(iv, 0, block, 0, blockSize);
        byte[] fc = new byte[blockSize];

        while (count > 0) {
            System.arraycopy(block, 0, fc, 0, blockSize);

            processBlock();
            // Here the byte fed back into the register is the ciphertext byte rather than the
            // keystream byte.
            block[blockSize - 1] = (byte) ((block[0]) ^ (plaintext[offset++]));

            ciphertext[index++] = block[blockSize - 1];
            count--;

            System.arraycopy(fc, 1, block, 0, blockSize - 1);
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void encryptCfb(byte[] plaintext, int offset, int count, byte[] ciphertext, int index)
            throws Exception {
        int end;

        System.arraycopy(iv, 0, block, 0, blockSize);

        while (count > 0) {
            processBlock();

            end = Math.min(count, blockSize);
            for (int x = 0; x < end; x++, count--) {
                // The ciphertext byte replaces the keystream byte in block, so the next
                // processBlock encrypts the previous ciphertext; on a short last block the bytes
                // past end stay keystream.
                block[x] = (byte) ((block[x]) ^ (plaintext[offset++]));
                ciphertext[index++] = block[x];
            }
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void encryptCtr(byte[] plaintext, int offset, int count, byte[] ciphertext, int index)
            throws Exception {
        // block is resized to the whole input, and processBlock is relied on to transform all of
        // it in one call, whatever its length.
        if (block == null || block.length != count) {
            block = new byte[count];
        }
        System.arraycopy(plaintext, offset, block, 0, count);
        // encrypts the data in a single pass
        processBlock();
        System.arraycopy(block, 0, ciphertext, index, count);
    }

    protected byte[] encryptCts(byte[] plaintext, int offset, int count) throws Exception {

        // we won't apply any padding if we're in CTS
        byte[] ciphertext = new byte[count + tailLength];
        int last = transformHeadBlocks(plaintext, offset, count, ciphertext, 0);

        // With blockSize 16, a tailLength of 16 or less throws, since stealing needs more than one
        // full block in the tail.
        if (tailLength <= blockSize)
            throw new Exception("CTS require the plaintext to be longer than one block.");

        byte[] C = new byte[blockSize];
        // C is the first tail block chained from the current iv; encryptCbc then leaves C in iv,
        // so the second call below chains from it.
        encryptCbc(tailBlock, 0, blockSize, C, 0);
        // zero the rest of the tail buffer
        for (int x = tailLength; x < tailBlock.length; x++)
            tailBlock[x] = 0;

        byte[] Cn = new byte[blockSize];
        // The second tail block, zero-filled past tailLength, is encrypted chained to C.
        encryptCbc(tailBlock, blockSize, blockSize, Cn, 0);

        byte[] outbuf = new byte[last + tailLength];
        System.arraycopy(ciphertext, 0, outbuf, 0, last);
        // swap last two blocks
        System.arraycopy(Cn, 0, outbuf, last, Cn.length);
        // Only the first tailLength - blockSize bytes of C are kept; with blockSize 16 and
        // tailLength 20, the output is the head, all 16 bytes of Cn, then 4 bytes of C.
        System.arraycopy(C, 0, outbuf, last + Cn.length, tailLength - blockSize);
        return outbuf;
    }

    protected abstract void processBlock() throws Exception;

    public byte[] doFinal(byte[] inputBuffer, int inputOffset, int inputCount) throws Exception {

        if (inputOffset + inputCount > inputBuffer.length)
            throw new Exception("Offset and length combination goes beyond bounds of array.");

        if (counterMode) {
            byte[] outputBuffer = new byte[inputCount];
            encryptCtr(inputBuffer, inputOffset, inputCount, outputBuffer, 0);
            return outputBuffer;
        } else if (cipherMode == 5) {
            return encryptCts(inputBuffer, inputOffset, inputCount);
        }

        byte[] outputBuffer = null;

        int lastBlock = inputCount % blockSize;
        // no padding is applied for the streaming modes
        if (cipherMode != 4 && cipherMode != 3) {
            // Padding mode 1 means none, so the input must fill whole blocks; 20 bytes with
            // blockSize 16 leaves lastBlock 4 and throws.
            if (lastBlock > 0 && paddingMode == 1) {
                throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");
            }

            if (paddingMode != 1) {
                // a full block of padding is added when the length is already a multiple of the block size
                int padSize = blockSize - lastBlock;
                // padSize runs from 1 to blockSize: 20 bytes with blockSize 16 gives 12 padding
                // bytes and 32 in total, while 32 bytes gets a full extra 16.
                if (padSize > 0) {

                    byte[] paddedInput = new byte[inputCount + padSize];
                    System.arraycopy(inputBuffer, inputOffset, paddedInput, 0, inputCount);

                    byte padding = 0;

                    switch (paddingMode) {
                        case 2:
                        case 4:
                        case 5:
                            padding = (byte) padSize;
                            break;
                        case 3:
                            padding = 0;
                            break;
                        default:
                            break;
                    }

                    byte[] randomFill = RandomSource.nextBytes(blockSize);
                    for (int x = inputCount; x < inputCount + padSize; x++) {

                        byte padByte = padding;
                        // Every byte but the last takes the mode's filler, zero for mode 4 and
                        // random for mode 5, so in modes 2, 4 and 5 the final byte always holds
                        // padSize.
                        if (x < inputCount + padSize - 1) {
                            if (paddingMode == 4)
                                padByte = 0;
                            if (paddingMode == 5)
                                padByte = randomFill[x % blockSize];
                        }
                        paddedInput[x] = padByte;
                    }

                    // The padded copy replaces the caller's buffer, so offset resets to 0 and
                    // count grows by padSize.
                    inputBuffer = paddedInput;
                    inputOffset = 0;
                    inputCount += padSize;
                }
            }
        }

        // Finally, encrypt the buffer using the current key/iv
        outputBuffer = new byte[inputCount];
        transformBlocks(inputBuffer, inputOffset, inputCount, outputBuffer, 0);

        return outputBuffer;
    }
}
