// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

/** The NMEA-style checksum: all characters XORed together. */
public final class XORChecksum {
	private XORChecksum() {}
	public static int getValue(CharSequence s) { return s.chars().reduce(0, (a, b) -> a ^ b) & 0xff; }
}
