/*
 * Emits an extra '.' before every dot that starts a line, the stream's first byte included; source
 * bytes pass through an internal buffer and are copied out with the added dots.
 */
package GalviLin;

import java.io.IOException;
import java.io.InputStream;

// Doubles a dot found at the start of a line (dot-stuffing).
class DotStuffingInputStream extends InputStream {
	private final static byte DOT = (byte) 46; // '.'
	private final static byte NEWLINE = (byte) 10; // '\n'
	
	private byte[] buffer = new byte[0];
    private int pos = 0, count = 0;
	private boolean atLineStart = true;
    InputStream source;

    DotStuffingInputStream(InputStream source) {
	this.source = source;
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        int n = read(buf, 0, 1);
        return (n==-1) ? -1 : (buf[0] & 0xFF);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
    	// When fewer bytes are buffered than requested, leftovers move to the front of a new
    	// len-sized buffer and one source read tops it up; end of stream is reported only once
    	// nothing is left.
    	if (len > count) {
            byte[] old = buffer;
            buffer = new byte[len];
            System.arraycopy(old, pos, buffer, 0, count);
            int read = source.read(buffer, count, len - count);
            if (read == -1) {
                if (count == 0) {
                    return -1;
                }
            } else {
                count += read;
            }
            pos = 0;
        }

        // Fill the buffer
        int dest = 0;
        int max = pos + count;
        while (dest < len && pos < max) {
        	// For ".x" at a line start, a dot is written without advancing pos and atLineStart is
        	// cleared, so the next pass copies the original dot, giving "..x".
        	if ((buffer[pos] == DOT) && (atLineStart)) {
        		buf[off + dest++] = DOT;
        		atLineStart = false;
        		continue;
        	}
        	atLineStart = (buffer[pos] == NEWLINE);
        	
            buf[off + dest++] = buffer[pos++];
        }

        count = max - pos;
        return dest;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
