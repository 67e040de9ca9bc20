// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

import java.util.zip.Checksum;

/** The D-STAR CRC: CRC-16, reflected polynomial 0x8408, initial value 0xFFFF, result inverted. */
public final class CCITTCRC implements Checksum {
	private int crc = 0xffff;
	@Override public void update(int b) {
		crc ^= b & 0xff;
		for(int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
	}
	@Override public void update(byte[] b, int off, int len) { for(int i = off; i < off + len; i++) update(b[i]); }
	@Override public long getValue() { return ~crc & 0xffff; }
	@Override public void reset() { crc = 0xffff; }
}
