// Stand-in for the host APRS-IS server: the start. It does the host's part for one port and no more.
package net.ralmelor.aprssrvr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.ciPropMap;

/**
 * Loads the internal client for a port file (its only argument), reads TNC2 lines from the
 * APRS-IS net on standard input, and prints on standard output what clients pass to the net,
 * then the status at end of input.
 */
public final class StandInServer {
	private static final List<ClientRcv> clients = new CopyOnWriteArrayList<>();
	/** The owner of the packets that arrive from the net. */
	private static final ClientRcv network = new ClientRcv() { @Override public void run() {} };
	private StandInServer() {}

	public static void main(String[] args) throws IOException, InterruptedException {
		final ciPropMap props = new ciPropMap();
		try(InputStream is = Files.newInputStream(Path.of(args[0]))) { props.loadDefaultsFromResource(is); }
		final InternalClientRcv client = start(props);
		if(client == null) { System.err.println("No internal client serves " + args[0]); System.exit(1); }
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
		for(String line; (line = in.readLine()) != null; ) fromNetwork(line);
		while(client.xmtThread != null && !client.xmtThread.outqueue.isEmpty()) Thread.sleep(50);
		Thread.sleep(500);
		System.out.println(client.getStatus(true));
		System.exit(0);
	}

	/** The first service that gives a client for the port; its login is printed and its threads and tasks started. */
	public static InternalClientRcv start(ciPropMap props) {
		for(InternalClientRcv service : ServiceLoader.load(InternalClientRcv.class, AddonClassLoader.getClassLoader())) {
			final InternalClientRcv client = service.getInternalClient(props);
			if(client == null) continue;
			clients.add(client);
			if(!client.login.isEmpty()) System.out.println("# " + client.login);
			final Thread rcv = new Thread(client, "rcv");
			rcv.setDaemon(true);
			rcv.start();
			if(client.xmtThread != null) client.xmtThread.start();
			client.startTasks();
			return client;
		}
		return null;
	}
	/** Disconnects the client: it passes nothing more, and its transmit side stops. */
	public static void stop(ClientRcv client) {
		clients.remove(client);
		if(client.xmtThread != null) client.xmtThread.outqueue.clear();
	}
	/** A TNC2 line from the net, handed to every client. */
	public static void fromNetwork(String line) {
		final ClientRcv.ClientPacket packet = network.parseTNC2Header(line.getBytes(StandardCharsets.ISO_8859_1), 0);
		if(packet != null) hand(packet);
	}
	static void toNetwork(ClientRcv.ClientPacket packet) {
		if(!clients.contains(packet.getClientRcv())) return;
		System.out.println(packet);
		hand(packet);
	}
	private static void hand(ClientRcv.ClientPacket packet) {
		for(ClientRcv c : clients) if(c.xmtThread != null && c.xmtThread.sendPacketToClient(packet)) c.xmtThread.outqueue.offer(packet);
	}
}
