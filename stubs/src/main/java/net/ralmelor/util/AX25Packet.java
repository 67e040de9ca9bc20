// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralmelor.aprs.CallsignSSID;

/** An AX.25 UI frame without flags or FCS, as KISS carries it. */
public final class AX25Packet {
	public final CallsignSSID dest, source;
	public final List<CallsignSSID> path;
	/** Index in path of the last digipeater with its H bit set; -1 for none. */
	public final int lastdigi;
	public final byte[] info;

	public AX25Packet(CallsignSSID dest, CallsignSSID source, List<CallsignSSID> path, int lastdigi, byte[] info) {
		this.dest = dest; this.source = source; this.path = path; this.lastdigi = lastdigi; this.info = info;
	}
	/** Null unless the frame is a UI frame with PID 0xF0 and at most 8 digipeaters. */
	public static AX25Packet parsePacket(byte[] frame) {
		final List<CallsignSSID> calls = new ArrayList<>();
		int end = 0, lastdigi = -1;
		while(end == 0 || (frame[end - 1] & 1) == 0) {
			if(frame.length < end + 9 || calls.size() == 10) return null;
			final StringBuilder call = new StringBuilder();
			for(int i = end; i < end + 6; i++) if((frame[i] & 0xff) >> 1 != ' ') call.append((char)((frame[i] & 0xff) >> 1));
			final int ssid = (frame[end + 6] >> 1) & 0x0f;
			calls.add(CallsignSSID.create(call.toString(), ssid == 0 ? "" : String.valueOf(ssid), ""));
			if(calls.size() > 2 && (frame[end + 6] & 0x80) != 0) lastdigi = calls.size() - 3;
			end += 7;
		}
		if(calls.size() < 2 || frame[end] != 0x03 || frame[end + 1] != (byte)0xf0) return null;
		return new AX25Packet(calls.get(0), calls.get(1), calls.subList(2, calls.size()), lastdigi, Arrays.copyOfRange(frame, end + 2, frame.length));
	}
	/** Throws IllegalArgumentException for a call that AX.25 cannot carry. */
	public byte[] createPacket() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final List<CallsignSSID> calls = new ArrayList<>(List.of(dest, source));
		calls.addAll(path);
		for(int i = 0; i < calls.size(); i++) {
			final CallsignSSID c = calls.get(i);
			if(c.callsign.length() > 6 || !c.SSID.isAX25()) throw new IllegalArgumentException("Not an AX.25 call: " + c);
			for(int j = 0; j < 6; j++) out.write((j < c.callsign.length() ? c.callsign.charAt(j) : ' ') << 1);
			final int hbit = i == 0 || (i >= 2 && i - 2 <= lastdigi) ? 0x80 : 0;
			out.write(0x60 | hbit | (c.SSID.text.isEmpty() ? 0 : Integer.parseInt(c.SSID.text)) << 1 | (i == calls.size() - 1 ? 1 : 0));
		}
		out.write(0x03);
		out.write(0xf0);
		out.writeBytes(info);
		return out.toByteArray();
	}
}
