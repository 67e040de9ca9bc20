// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads lines ended by CR or LF. */
public final class LineInputStream extends FilterInputStream {
	private final int maxLength;
	public LineInputStream(InputStream in, int maxLength) { super(in); this.maxLength = maxLength; }
	/**
	 * The next line, with its end character only when keepEOL; null at the end of the stream. A
	 * longer line than maxLength comes in chunks of maxLength bytes, so a line of just that
	 * length is followed by an empty one.
	 */
	public byte[] readLine(boolean keepEOL) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		while(line.size() < maxLength) {
			final int b = read();
			if(b < 0) return line.size() == 0 ? null : line.toByteArray();
			if(b == '\r' || b == '\n') { if(keepEOL) line.write(b); break; }
			line.write(b);
		}
		return line.toByteArray();
	}
}
