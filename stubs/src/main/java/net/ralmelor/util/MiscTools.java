// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class MiscTools {
	public static final Pattern commaPattern = Pattern.compile("\\s*,\\s*");
	public static final byte[] emptybyteArray = new byte[0];
	private MiscTools() {}

	/** The tocall for packets an add-on of the given type makes: the experimental prefix APZ and the type, at most 6 characters. */
	public static String createDestAddress(Class<?> addon, String type) {
		final String call = ("APZ" + type).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
		return call.substring(0, Math.min(6, call.length()));
	}
	public static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }
	public static <T> Predicate<T> not(Predicate<T> p) { return p.negate(); }
	public static byte[] getASCIIBytes(String s) { return s.getBytes(StandardCharsets.US_ASCII); }
	/** Copies len bytes from src into dst as chars, one byte each. */
	public static void getASCIIChars(byte[] src, int srcOff, char[] dst, int dstOff, int len) { for(int i = 0; i < len; i++) dst[dstOff + i] = (char)(src[srcOff + i] & 0xff); }
}
