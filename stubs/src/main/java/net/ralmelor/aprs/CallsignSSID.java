// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprs;

import java.util.Objects;
import java.util.regex.Pattern;

/** A station call, its optional SSID, and the text they are written as ("CALL-SSID"). */
public final class CallsignSSID {
	private static final Pattern callPat = Pattern.compile("[A-Za-z0-9]{1,9}"), ssidPat = Pattern.compile("[A-Za-z0-9]{0,2}"), ax25Pat = Pattern.compile("|[0-9]|1[0-5]");
	public static final CallsignSSID[] emptyCallArray = new CallsignSSID[0];
	public static final CallsignSSID emptyCall = create("", "", "");
	public final String callsign, callSSID;
	public final SSIDPart SSID;
	public final boolean isValidCallSSID;

	/** The SSID text after the dash; empty when there is none. */
	public static final class SSIDPart {
		public final String text;
		private SSIDPart(String text) { this.text = text; }
		/** AX.25 carries SSIDs 0 to 15; no SSID is 0. */
		public boolean isAX25() { return ax25Pat.matcher(text).matches(); }
	}

	private CallsignSSID(String call, String ssid, String text) {
		callsign = call; SSID = new SSIDPart(ssid); callSSID = text;
		isValidCallSSID = callPat.matcher(call).matches() && ssidPat.matcher(ssid).matches() && text.length() <= 9;
	}
	public static CallsignSSID parse(String text) {
		final int dash = text.indexOf('-');
		return dash < 0 ? create(text, "", text) : create(text.substring(0, dash), text.substring(dash + 1), text);
	}
	/** An empty text writes the call as CALL or CALL-SSID. */
	public static CallsignSSID create(String call, String ssid, String text) {
		return new CallsignSSID(call, ssid, !text.isEmpty() ? text : ssid.isEmpty() ? call : call + '-' + ssid);
	}
	@Override public boolean equals(Object o) { return o instanceof CallsignSSID && callsign.equals(((CallsignSSID)o).callsign) && SSID.text.equals(((CallsignSSID)o).SSID.text); }
	@Override public int hashCode() { return Objects.hash(callsign, SSID.text); }
	@Override public String toString() { return callSSID; }
}
