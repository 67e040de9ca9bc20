// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprssrvr;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.CapabilitiesInfo;
import net.ralmelor.util.ciPropMap;

/** A client that runs inside the server, loaded as a service for a port. */
public abstract class InternalClientRcv extends ClientRcv {
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> { final Thread t = new Thread(r, "reports"); t.setDaemon(true); return t; });
	/** The tocall of the packets this client makes. */
	protected final CallsignSSID ToCall;
	String login = "";
	private CapabilitiesInfo capabilities;

	protected InternalClientRcv() { ToCall = null; }
	protected InternalClientRcv(ciPropMap props, CallsignSSID toCall) { super(props); ToCall = toCall; }

	/** A working client for the port's settings, or null when this service does not serve the port. */
	protected abstract InternalClientRcv getInternalClient(ciPropMap props);
	/** True when the port's ClientType names this class. */
	protected boolean loadHelper(ciPropMap props) { return getClass().getName().equalsIgnoreCase(props.getProperty("ClientType")); }
	/** The command the client logs in with, such as its filter; empty for none. */
	protected void setInternalClientLogin(String login) { this.login = login; }
	/** The port's PositInterval setting: seconds between the client's reports, 0 for none. */
	private long positInterval() { return portProps.getProperty("PositInterval", 0L); }
	protected boolean isPositEnabled() { return positInterval() > 0; }
	/** Once the server starts the client, a capabilities packet goes to the net at once and then every PositInterval, with the values of that moment. */
	protected void createCapabilitiesTask(CapabilitiesInfo ci) { capabilities = ci; }
	void startTasks() { if(capabilities != null) timer.scheduleAtFixedRate(() -> passPacket(new ClientPacket(stationCall, ToCall, 0, capabilities, netID)), 0, positInterval(), TimeUnit.SECONDS); }
}
