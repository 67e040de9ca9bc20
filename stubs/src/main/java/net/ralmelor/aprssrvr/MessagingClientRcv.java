// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprssrvr;

import java.util.List;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.util.ciPropMap;

/** An internal client that sends and answers messages; they go to the net like any packet. */
public abstract class MessagingClientRcv extends InternalClientRcv {
	protected MessagingClientRcv() {}
	protected MessagingClientRcv(ciPropMap props, CallsignSSID toCall) { super(props, toCall); }

	/** True when the packet is an ack or reject. This stand-in keeps no list of messages awaiting one, so the flag to retry them changes nothing. */
	protected boolean checkAck(APRSPacket packet, boolean retry) { return packet.getPacketInfo() instanceof MessageInfo && ((MessageInfo)packet.getPacketInfo()).isAckRej(); }
	protected void sendAckRejMessage(CallsignSSID to, boolean ack, MessageInfo msg) { sendMessage(to, (ack ? "ack" : "rej") + msg.MessageID); }
	protected void sendUnnumberedMessage(CallsignSSID to, String text) { sendMessage(to, text); }
	private void sendMessage(CallsignSSID to, String text) { passPacket(new ClientPacket(stationCall, ToCall, 0, List.of(netID), String.format(":%-9s:%s", to, text))); }
}
