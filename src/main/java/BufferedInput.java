/*
 * Serves single-byte and array reads from one byte array, which is refilled by a single bulk read
 * of the source only when every buffered byte has been handed out.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads its source through a buffer of the given size, so the page stream is fetched in blocks
 * rather than a byte at a time.
 */
public final class BufferedInput extends InputStream {
    private InputStream source;
    private byte[] buffer;
    /**
     * The bytes from position up to count are still unread. Once the source is spent, count is -1
     * or 0.
     */
    private int position;
    private int count;

    public BufferedInput(InputStream source, int size) {
	this.source = source;
	buffer = new byte[size];
    }

    // Refills the buffer once it is used up; false at the end of the source.
    private boolean fill() throws IOException {
	if (position < count) return true;
	count = source.read(buffer, 0, buffer.length);
	position = 0;
	return count > 0;
    }

    public int read() throws IOException {
	// Masking keeps bytes 0x80 to 0xFF positive, so -1 still means only the end of the stream.
	return fill() ? buffer[position++] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
	if (len == 0) return 0;
	if (!fill()) return -1;
	// Only the bytes already buffered are handed out, so a call may return fewer than len bytes
	// without touching the source.
	int n = Math.min(len, count - position);
	System.arraycopy(buffer, position, b, off, n);
	position += n;
	return n;
    }

    public void close() throws IOException {
	source.close();
    }
}
