package net.ralmelor.aprsigate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprssrvr.InternalClientRcv;
import net.ralmelor.aprssrvr.StandInServer;
import net.ralmelor.util.AX25Packet;
import net.ralmelor.util.ciPropMap;

/**
 * An IGate port started through the stand-in server, as the host starts it, with a loopback peer
 * on its IntfName that plays the TNC or radio. The server's standard output is read line by line.
 */
final class Harness implements AutoCloseable {
	private final PrintStream stdout = System.out;
	private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
	private final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	private final Socket peer;
	final InternalClientRcv client;
	/** The login line the server printed; null for none. */
	final String login;

	/** Settings are "Key=value"; they add to or replace a transmitting KISS port N0CALL-10 with IGatePath WIDE1-1 and MaxLocalDigis 1. */
	Harness(String... settings) throws IOException {
		final ciPropMap props = new ciPropMap();
		final String[] defaults = { "ClientType=IGate", "StationCall=N0CALL-10", "IntfName=127.0.0.1:" + listener.getLocalPort(), "RFTransmit=true", "IGatePath=WIDE1-1", "MaxLocalDigis=1" };
		for(String s : Stream.concat(Arrays.stream(defaults), Arrays.stream(settings)).toArray(String[]::new)) props.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();
			@Override public synchronized void write(int b) { if(b != '\n') line.write(b); else { printed.add(line.toString(StandardCharsets.ISO_8859_1)); line.reset(); } }
		}, true));
		client = StandInServer.start(props);
		login = printed.peek() != null && printed.peek().startsWith("# ") ? printed.poll() : null;
		peer = listener.accept();
		peer.setSoTimeout(2000);
	}
	/** The next line the server prints, or null after 5 seconds. */
	String printed() throws InterruptedException { return printed.poll(5, TimeUnit.SECONDS); }
	/** The peer sends the packet as a KISS frame heard on RF. */
	void rf(String tnc2) throws IOException { kiss(new APRSPacket(tnc2).getAX25().createPacket()); }
	void kiss(byte[] frame) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xc0); out.write(0); out.write(frame); out.write(0xc0);
		peer.getOutputStream().write(out.toByteArray());
	}
	/** The peer sends a line as the radio does. */
	void radio(String line) throws IOException { peer.getOutputStream().write((line + "\r").getBytes(StandardCharsets.ISO_8859_1)); }
	void fromNet(String tnc2) { StandInServer.fromNetwork(tnc2); }
	/** The next KISS frame the peer receives, as TNC2 text. */
	String toRF() throws IOException {
		final InputStream in = peer.getInputStream();
		final ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for(int b; (b = in.read()) >= 0; ) { if(b != 0xc0) frame.write(b); else if(frame.size() > 0) break; }
		final byte[] f = frame.toByteArray();
		return new APRSPacket(AX25Packet.parsePacket(Arrays.copyOfRange(f, 1, f.length))).toString();
	}
	/** The next line the peer receives from the DPRS interface, without its CR. */
	String radioLine() throws IOException {
		final StringBuilder sb = new StringBuilder();
		for(int b; (b = peer.getInputStream().read()) >= 0 && b != '\r'; ) sb.append((char)b);
		return sb.toString();
	}
	String status() { return client.getStatus(true).toString(); }
	@Override public void close() throws IOException {
		StandInServer.stop(client);
		System.setOut(stdout);
		peer.close();
		listener.close();
	}
}
