// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprssrvr;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongArray;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.util.AX25Packet;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/** A client of the server: its receive side is run(), its transmit side xmtThread. */
public abstract class ClientRcv implements Runnable {
	public final ciPropMap portProps;
	/** The port's StationCall setting. */
	protected final CallsignSSID stationCall;
	/** The net's own path entry, and the one for packets from unverified logins. */
	protected final CallsignSSID netID = CallsignSSID.parse("TCPIP"), uvNetID = CallsignSSID.parse("TCPXX");
	protected ClientXmt xmtThread;
	/** Bytes, lines and packets. */
	private final AtomicLongArray rcvd = new AtomicLongArray(3), xmtd = new AtomicLongArray(3);

	protected ClientRcv() { portProps = null; stationCall = null; }
	protected ClientRcv(ciPropMap props) { portProps = props; stationCall = CallsignSSID.parse(props.getProperty("StationCall", "")); }

	public enum qStation {
		qAC, qAR, qAO;
		private final CallsignSSID station = CallsignSSID.parse(name());
		public CallsignSSID getStation() { return station; }
	}

	public class ClientPacket extends APRSPacket {
		public final Instant timeCreated = Instant.now();
		public ClientPacket(CallsignSSID org, CallsignSSID dest, int lastdigi, PacketInfo pi, CallsignSSID... path) { super(org, dest, lastdigi, pi, path); }
		ClientPacket(CallsignSSID org, CallsignSSID dest, int lastdigi, List<CallsignSSID> path, String info) { super(org, dest, lastdigi, path, info); }
		ClientPacket(String tnc2) { super(tnc2); }
		ClientPacket(AX25Packet ax) { super(ax); }
		public ClientRcv getClientRcv() { return ClientRcv.this; }
		public ClientPacket changeOrgCall(CallsignSSID call) { return new ClientPacket(call, DestCall, lastdigi, path, info); }
	}

	/** The transmit side: the server queues packets from the net on outqueue, and run() takes them with GetPacket(). */
	public abstract static class ClientXmt extends Thread {
		private final ClientRcv owner;
		protected final OutQueue outqueue = new OutQueue();
		protected ClientXmt(ClientRcv owner) { this.owner = owner; setDaemon(true); }

		public static final class OutQueue {
			private final LinkedBlockingQueue<ClientPacket> packets = new LinkedBlockingQueue<>();
			private volatile boolean cleared;
			public void enable() { cleared = false; }
			public boolean isCleared() { return cleared; }
			void clear() { cleared = true; packets.clear(); }
			boolean isEmpty() { return packets.isEmpty(); }
			void offer(ClientPacket packet) { if(!cleared) packets.offer(packet); }
		}
		/** The server never sends a client its own packets back. */
		protected boolean passPacketToClient(ClientPacket packet) { return packet.getClientRcv() != owner; }
		/** Whether the server queues this packet for the client. */
		protected boolean sendPacketToClient(ClientPacket packet) { return passPacketToClient(packet); }
		/** The next queued packet, or null after a second without one. */
		protected ClientPacket GetPacket() {
			try { return outqueue.packets.poll(1, TimeUnit.SECONDS); } catch(InterruptedException e) { return null; }
		}
		protected void updateXmtdTotals(int bytes, boolean isline, boolean ispacket) { count(owner.xmtd, bytes, isline, ispacket); }
	}

	private static void count(AtomicLongArray totals, int bytes, boolean isline, boolean ispacket) {
		totals.addAndGet(0, bytes);
		if(isline) totals.incrementAndGet(1);
		if(ispacket) totals.incrementAndGet(2);
	}
	protected void updateRcvdTotals(int bytes, boolean isline, boolean ispacket) { count(rcvd, bytes, isline, ispacket); }

	public XMLElement getStatus(boolean detailed) {
		final XMLElement status = XMLElement.createElement("client");
		status.setAttribute("call", stationCall);
		status.appendChild(totals("received", rcvd));
		status.appendChild(totals("transmitted", xmtd));
		return status;
	}
	private static XMLElement totals(String name, AtomicLongArray totals) {
		final XMLElement el = XMLElement.createElement(name);
		el.setAttribute("bytes", totals.get(0));
		el.setAttribute("lines", totals.get(1));
		el.setAttribute("packets", totals.get(2));
		return el;
	}

	/** Hands the packet to the net; one without a q construct gets qAC and the station call. */
	protected void passPacket(ClientPacket packet) {
		if(packet.qpath.isEmpty()) packet.AddqPath(qStation.qAC.getStation(), stationCall);
		StandInServer.toNetwork(packet);
	}
	/** A packet that holds the bytes as they are, with no valid originator. */
	public ClientPacket getRawClientPacket(byte[] raw) { return new ClientPacket(CallsignSSID.emptyCall, CallsignSSID.emptyCall, -1, List.of(), new String(raw, StandardCharsets.ISO_8859_1)); }
	/** The TNC2 text from offset on as a packet; null when it is not one. */
	public ClientPacket parseTNC2Header(byte[] line, int offset) {
		try { return new ClientPacket(new String(line, offset, line.length - offset, StandardCharsets.ISO_8859_1)); } catch(IllegalArgumentException e) { return null; }
	}
	/** Null when the frame's source is not a valid call. */
	public ClientPacket parseAX25Header(AX25Packet ax) { return ax.source.isValidCallSSID ? new ClientPacket(ax) : null; }
}
