// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprs;

import net.ralmelor.util.XORChecksum;

/** A position report; toString() writes it as "!DDMM.mmN/DDDMM.mmW$" with course/speed, altitude and comment. */
public final class PositInfo extends PacketInfo {
	public final Location GeoLocation = new Location();
	/** Symbol table or overlay, then symbol code. */
	public final char[] symbol = { '/', '/' };
	public String comment = "";
	public boolean canMessage;
	/** Course in degrees, 0 when there is none. */
	public int direction;
	public dirspdInfo dataextension;

	/** Latitude and longitude in degrees (NaN when unknown), speed M in knots, altitude Z in metres (NaN when unknown). */
	public static final class Location {
		private double lat = Double.NaN, lon = Double.NaN;
		public double M, Z = Double.NaN;
		public boolean isValid() { return !Double.isNaN(lat) && !Double.isNaN(lon); }
		public double getLat() { return lat; }
		public void setLat(double lat) { this.lat = lat; }
		public double getLong() { return lon; }
		public void setLong(double lon) { this.lon = lon; }
	}
	/** The course/speed extension "CCC/SSS". */
	public static final class dirspdInfo {
		public final int direction, speed;
		public dirspdInfo(int direction, int speed) { this.direction = direction; this.speed = speed; }
		@Override public String toString() { return String.format("%03d/%03d", direction, Math.min(speed, 999)); }
	}

	@Override public PositInfo getPositInfo() { return this; }

	/** Reads an uncompressed or compressed position starting at index at. */
	static PositInfo parse(String s, int at) {
		final PositInfo pi = new PositInfo();
		pi.canMessage = s.charAt(0) == '=' || s.charAt(0) == '@';
		if(Character.isDigit(s.charAt(at))) {
			pi.GeoLocation.setLat(degrees(s.substring(at, at + 7), 2, s.charAt(at + 7)));
			pi.symbol[0] = s.charAt(at + 8);
			pi.GeoLocation.setLong(degrees(s.substring(at + 9, at + 17), 3, s.charAt(at + 17)));
			pi.symbol[1] = s.charAt(at + 18);
			at += 19;
			if(s.length() >= at + 7 && s.substring(at, at + 7).matches("\\d{3}/\\d{3}")) {
				pi.direction = Integer.parseInt(s.substring(at, at + 3)); pi.GeoLocation.M = Integer.parseInt(s.substring(at + 4, at + 7));
				pi.dataextension = new dirspdInfo(pi.direction, (int)pi.GeoLocation.M);
				at += 7;
			}
		}
		else {
			pi.symbol[0] = s.charAt(at);
			pi.GeoLocation.setLat(90 - base91(s, at + 1) / 380926.0);
			pi.GeoLocation.setLong(-180 + base91(s, at + 5) / 190463.0);
			pi.symbol[1] = s.charAt(at + 9);
			at += 13;
		}
		pi.comment = s.substring(at);
		return pi;
	}
	private static double base91(String s, int at) { long v = 0; for(int i = at; i < at + 4; i++) v = v * 91 + s.charAt(i) - 33; return v; }
	/** DDMM.mm with its hemisphere letter, as APRS and NMEA write it. */
	private static double degrees(String v, int degDigits, char hemi) {
		final double d = Integer.parseInt(v.substring(0, degDigits)) + Double.parseDouble(v.substring(degDigits)) / 60;
		return hemi == 'S' || hemi == 'W' ? -d : d;
	}

	/**
	 * Reads a $GPRMC or $GPGGA sentence; with checkSum, one whose "*hh" is not the XOR of the
	 * characters between '$' and '*' gives null, as does any other sentence. Without a fix the
	 * location is left unknown.
	 */
	public static PositInfo calcGPS(String nmea, boolean checkSum) {
		try {
			final int star = nmea.lastIndexOf('*');
			if(checkSum && Integer.parseInt(nmea.substring(star + 1, star + 3), 16) != XORChecksum.getValue(nmea.subSequence(1, star))) return null;
			final String[] f = nmea.substring(0, star).split(",", -1);
			final boolean rmc = f[0].equals("$GPRMC");
			if(!rmc && !f[0].equals("$GPGGA")) return null;
			final PositInfo pi = new PositInfo();
			final int p = rmc ? 3 : 2;
			if(rmc ? f[2].equals("A") : !f[6].isEmpty() && !f[6].equals("0")) {
				pi.GeoLocation.setLat(degrees(f[p], 2, f[p + 1].charAt(0)));
				pi.GeoLocation.setLong(degrees(f[p + 2], 3, f[p + 3].charAt(0)));
			}
			if(rmc) {
				if(!f[7].isEmpty()) pi.GeoLocation.M = Double.parseDouble(f[7]);
				if(!f[8].isEmpty()) pi.direction = (int)Math.round(Double.parseDouble(f[8]));
			}
			else if(!f[9].isEmpty()) pi.GeoLocation.Z = Double.parseDouble(f[9]);
			return pi;
		}
		catch(RuntimeException e) { return null; }
	}

	@Override public String toString() {
		return (canMessage ? "=" : "!") + coordinate(GeoLocation.lat, 2, 'N', 'S') + symbol[0] + coordinate(GeoLocation.lon, 3, 'E', 'W') + symbol[1]
			+ (dataextension == null ? "" : dataextension) + (Double.isNaN(GeoLocation.Z) ? "" : String.format("/A=%06d", Math.round(GeoLocation.Z / 0.3048))) + comment;
	}
	private static String coordinate(double v, int degDigits, char pos, char neg) {
		final long hundredths = Math.round(Math.abs(v) * 6000);
		return String.format("%0" + degDigits + "d%02d.%02d%c", hundredths / 6000, hundredths / 100 % 60, hundredths % 100, v < 0 ? neg : pos);
	}
}
