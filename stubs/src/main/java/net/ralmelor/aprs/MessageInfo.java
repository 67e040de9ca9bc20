// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprs;

/** A message ":ADDRESSEE:text{ID}ACK", an ack or reject ("ackID", "rejID"), or a "?APRSx" query. */
public final class MessageInfo extends PacketInfo {
	public final CallsignSSID Addressee;
	/** The message's own ID after '{'; null when it has none. */
	public final String MessageID;
	/** The number an ack or reject answers, or the reply-ack after "{ID}"; null when there is none. */
	public final String AckNumber;
	/** An APRSQueryInfo for a query; otherwise null. */
	public final Object msginfo;

	public static final class APRSQueryInfo {
		public final char query;
		APRSQueryInfo(char query) { this.query = query; }
	}

	MessageInfo(String info) {
		if(info.length() < 11 || info.charAt(10) != ':') throw new IllegalArgumentException("Not a message: " + info);
		Addressee = CallsignSSID.parse(info.substring(1, 10).trim());
		String body = info.substring(11), id = null, ack = null;
		final int brace = body.lastIndexOf('{');
		if(body.startsWith("ack") || body.startsWith("rej")) ack = body.substring(3).trim();
		else if(brace >= 0) {
			id = body.substring(brace + 1); body = body.substring(0, brace);
			final int close = id.indexOf('}');
			if(close >= 0) { ack = id.substring(close + 1); id = id.substring(0, close); }
		}
		MessageID = id; AckNumber = ack;
		msginfo = body.startsWith("?APRS") && body.length() > 5 ? new APRSQueryInfo(body.charAt(5)) : null;
	}
	public boolean isAckRej() { return MessageID == null && AckNumber != null; }
}
