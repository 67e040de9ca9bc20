// Stand-in for the host server's core, written from this project's calls. The radio's serial line
// is a device; here it is a TCP connection to a peer on this machine that plays the TNC or radio.
package net.ralmelor.serintf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SerialIntf {
	private static final Logger classlogger = Logger.getLogger(SerialIntf.class.getName());
	private final SerialInputStream sis;
	private SerialIntf(Socket socket) throws IOException { sis = new SerialInputStream(socket); }

	/** Connects to the peer named "host:port"; null when that fails. */
	public static SerialIntf getInterface(String intfName) {
		try {
			final int colon = intfName.lastIndexOf(':');
			return new SerialIntf(new Socket(intfName.substring(0, colon), Integer.parseInt(intfName.substring(colon + 1))));
		}
		catch(IOException | RuntimeException e) { classlogger.log(Level.WARNING, "Cannot open " + intfName, e); return null; }
	}
	public SerialInputStream getInputStream() { return sis; }

	public static final class SerialInputStream extends FilterInputStream {
		private static final int FEND = 0xc0, FESC = 0xdb, TFEND = 0xdc, TFESC = 0xdd;
		private final SerialOutputStream sos;
		private SerialInputStream(Socket socket) throws IOException {
			super(new BufferedInputStream(socket.getInputStream()));
			sos = new SerialOutputStream(socket.getOutputStream());
		}
		public SerialOutputStream getOutputStream() { return sos; }

		/** The data of the next KISS data frame for the TNC port; frames for other ports or commands are skipped. */
		public byte[] ReadKISS(int port) throws IOException {
			final ByteArrayOutputStream frame = new ByteArrayOutputStream();
			boolean escaped = false;
			for(;;) {
				final int b = read();
				if(b < 0) throw new EOFException();
				if(b == FEND) {
					final byte[] f = frame.toByteArray();
					frame.reset();
					if(f.length > 0 && (f[0] & 0xff) == port << 4) return Arrays.copyOfRange(f, 1, f.length);
				}
				else if(escaped) { frame.write(b == TFEND ? FEND : b == TFESC ? FESC : b); escaped = false; }
				else if(b == FESC) escaped = true;
				else frame.write(b);
			}
		}

		public static final class SerialOutputStream extends FilterOutputStream {
			private SerialOutputStream(OutputStream os) { super(new BufferedOutputStream(os)); }
			@Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); out.flush(); }
			/** Writes the data as one KISS data frame for the TNC port. */
			public void writeKISS(int port, byte[] data) throws IOException {
				final ByteArrayOutputStream frame = new ByteArrayOutputStream();
				frame.write(FEND);
				frame.write(port << 4);
				for(byte b : data) {
					if((b & 0xff) == FEND) { frame.write(FESC); frame.write(TFEND); }
					else if((b & 0xff) == FESC) { frame.write(FESC); frame.write(TFESC); }
					else frame.write(b);
				}
				frame.write(FEND);
				write(frame.toByteArray());
			}
		}
	}
}
