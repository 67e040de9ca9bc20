// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.ralmelor.util.AX25Packet;

/** An APRS packet: header, path and information field, read from and written as TNC2 text or AX.25. */
public class APRSPacket implements Iterable<APRSPacket> {
	private static final Set<CallsignSSID> netIDs = Set.of(CallsignSSID.parse("TCPIP"), CallsignSSID.parse("TCPXX"));
	public final CallsignSSID OrgCall, DestCall;
	public final List<CallsignSSID> path;
	/** Index in path of the last digipeater that has repeated the packet; -1 for none. */
	public final int lastdigi;
	/** The q construct and the call that gated or took in the packet; empty until one is set. */
	public final List<CallsignSSID> qpath = new ArrayList<>();
	protected final String info;
	private PacketInfo packetInfo;
	private boolean parsed;

	public APRSPacket(CallsignSSID org, CallsignSSID dest, int lastdigi, List<CallsignSSID> path, String info) {
		OrgCall = org; DestCall = dest; this.lastdigi = lastdigi; this.path = List.copyOf(path); this.info = info;
	}
	public APRSPacket(CallsignSSID org, CallsignSSID dest, int lastdigi, PacketInfo pi, CallsignSSID... path) {
		this(org, dest, lastdigi, Arrays.asList(path), pi.toString()); packetInfo = pi; parsed = true;
	}
	public APRSPacket(AX25Packet ax) { this(ax.source, ax.dest, ax.lastdigi, ax.path, new String(ax.info, StandardCharsets.ISO_8859_1)); }
	/** Reads TNC2 text, ORIG>DEST,PATH*,qXX,GATE:info; '*' marks the last used digipeater. */
	public APRSPacket(String tnc2) {
		final int gt = tnc2.indexOf('>'), colon = tnc2.indexOf(':', gt);
		if(gt < 1 || colon < 0) throw new IllegalArgumentException("Not TNC2: " + tnc2);
		final String[] hdr = tnc2.substring(gt + 1, colon).split(",");
		final List<CallsignSSID> calls = new ArrayList<>();
		int used = -1;
		for(int i = 1; i < hdr.length; i++) {
			String call = hdr[i];
			if(call.endsWith("*")) { call = call.substring(0, call.length() - 1); if(qpath.isEmpty()) used = calls.size(); }
			if(qpath.isEmpty() && !(call.length() == 3 && call.startsWith("qA"))) calls.add(CallsignSSID.parse(call));
			else qpath.add(CallsignSSID.parse(call));
		}
		OrgCall = CallsignSSID.parse(tnc2.substring(0, gt)); DestCall = CallsignSSID.parse(hdr[0]);
		if(!OrgCall.isValidCallSSID || !DestCall.isValidCallSSID) throw new IllegalArgumentException("Bad call: " + tnc2);
		path = List.copyOf(calls); lastdigi = used; info = tnc2.substring(colon + 1);
	}

	/** Reads the information field into a PacketInfo, or null for a kind this stand-in does not read. */
	public void parseAPRS() {
		try { packetInfo = PacketInfo.parse(info); } catch(RuntimeException e) { packetInfo = null; }
		parsed = true;
	}
	public PacketInfo getPacketInfo() { if(!parsed) parseAPRS(); return packetInfo; }
	public boolean isPosit() { return getPacketInfo() instanceof PositInfo; }
	/** A third-party packet that an IGate brought from the net: its inner path holds TCPIP or TCPXX. */
	public boolean isNetThirdParty() { return getPacketInfo() instanceof ThirdPartyInfo && ((ThirdPartyInfo)getPacketInfo()).packet.path.stream().anyMatch(netIDs::contains); }
	/** This packet and the packets nested in it with '}', outermost first. */
	public Stream<APRSPacket> getAll3rdParty() { return Stream.iterate(this, p -> p != null, p -> p.getPacketInfo() instanceof ThirdPartyInfo ? ((ThirdPartyInfo)p.getPacketInfo()).packet : null); }
	public APRSPacket getDeepest3rdParty() { return getAll3rdParty().reduce((outer, inner) -> inner).orElse(this); }
	@Override public Iterator<APRSPacket> iterator() { return getAll3rdParty().iterator(); }
	public void AddqPath(CallsignSSID q, CallsignSSID gate) { qpath.clear(); qpath.add(q); qpath.add(gate); }
	public APRSPacket newPath(int lastdigi, CallsignSSID[] path) { return new APRSPacket(OrgCall, DestCall, lastdigi, Arrays.asList(path), info); }
	/** IGATE>TOCALL,PATH:}ORIG>DEST,NETID,IGATE*:info */
	public APRSPacket createThirdParty(CallsignSSID igate, CallsignSSID tocall, List<CallsignSSID> path, CallsignSSID netID) {
		return new APRSPacket(igate, tocall, -1, path, "}" + new APRSPacket(OrgCall, DestCall, 1, List.of(netID, igate), info));
	}
	public AX25Packet getAX25() { return new AX25Packet(DestCall, OrgCall, path, lastdigi, info.getBytes(StandardCharsets.ISO_8859_1)); }
	public byte[] getTNC2Bytes() { return toString().getBytes(StandardCharsets.ISO_8859_1); }
	@Override public String toString() {
		final StringBuilder sb = new StringBuilder(OrgCall.callSSID).append('>').append(DestCall.callSSID);
		for(int i = 0; i < path.size(); i++) sb.append(',').append(path.get(i).callSSID).append(i == lastdigi ? "*" : "");
		qpath.forEach(q -> sb.append(',').append(q.callSSID));
		return sb.append(':').append(info).toString();
	}
}
