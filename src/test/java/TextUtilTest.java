/*
 * Unit tests of TextUtil's UTF-8 decoding and URL encoding, and of BufferedInput reading data much
 * larger than its buffer from a source that returns little at a time.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

public class TextUtilTest {
    @Test
    public void decodesOneTwoAndThreeByteChars() throws Exception {
	byte[] utf = "aé€z".getBytes("UTF-8");
	char[] chars = new char[8];
	// 'a' takes one byte, 'é' two, '€' three and 'z' one, so 7 bytes decode to 4 chars, written
	// from index 2 of the array.
	assertEquals(4, TextUtil.decodeUtf(utf, 0, utf.length, chars, 2));
	assertEquals("aé€z", new String(chars, 2, 4));
    }

    @Test
    public void urlEncodesSpacesReservedAndNonAsciiChars() {
	// The second flag sends a space as '+' (false gives %20). The third sends non-ASCII as its
	// UTF-8 bytes (false gives one byte, %E9). '-', '_', '.' and '*' stay as they are.
	assertEquals("a+b%26c%3Dd%2F%3F-_.*%C3%A9", TextUtil.urlEncode("a b&c=d/?-_.*é", true, true));
	assertEquals("a%20b", TextUtil.urlEncode("a b", false, true));
	assertEquals("%E9", TextUtil.urlEncode("é", true, false));
    }

    // A source that gives at most 3 bytes a read, so the buffer fills across its edges.
    @Test
    public void bufferedInputReadsAcrossBufferEdges() throws Exception {
	byte[] data = new byte[1000];
	for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
	InputStream slow = new ByteArrayInputStream(data) {
	    public synchronized int read(byte[] b, int off, int len) {
		return super.read(b, off, Math.min(len, 3));
	    }
	};
	// With a 16-byte buffer and 3-byte reads, the 1000 bytes cross the buffer's edge many times.
	// The single byte read first also checks read() and readFully on the same buffer.
	DataInputStream in = new DataInputStream(new BufferedInput(slow, 16));
	byte[] read = new byte[999];
	assertEquals(0, in.read());
	in.readFully(read);
	for (int i = 0; i < read.length; i++) assertEquals(data[i + 1], read[i]);
	assertEquals(-1, in.read());
    }
}
