/*
 * Links a radio packet interface to the APRS-IS server in both directions. The run loop reads
 * packets from the radio and decides whether each sender is local RF, by counting digipeater hops
 * against MaxLocalDigis. It then stamps a q construct and passes the packet to the server. The
 * inner IGateXmt thread takes server packets and sends selected ones to RF, mostly wrapped as
 * third-party packets. The two threads share the synchronized timed sets localRF, directRF,
 * netStations and igLastHeard. The constructor turns the configuration lists into these pass sets
 * and into a server filter command.
 */
package net.ralmelor.aprsigate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.CapabilitiesInfo;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.aprssrvr.InternalClientRcv;
import net.ralmelor.aprssrvr.MessagingClientRcv;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.StringPrefixMap;
import net.ralmelor.util.StringPrefixSet;
import net.ralmelor.util.TimedSet;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public final class APRSIGate extends MessagingClientRcv {
	private static final Logger classlogger = Logger.getLogger(APRSIGate.class.getName());
	/**
	 * Maps a callsign to the RF path used for it. The station's own entry holds the IGatePath,
	 * which is the default path for all gated traffic. Any key here is skipped when heard on RF
	 * and is sent with its own path when it comes from the net.
	 */
	private final Map<CallsignSSID, CallsignSSID[]> directCalls = new HashMap<>();
	private final Set<CallsignSSID> noGateCalls = new HashSet<>();
	private final Set<CallsignSSID> noGateISCalls = new HashSet<>();
	private final boolean bidirectional;
	/**
	 * Stations heard with no digipeater hops counted; reported in the status and in the reply to a
	 * 'D' query.
	 */
	private final Set<CallsignSSID> directRF = Collections.synchronizedSet(new TimedSet<>(1, TimeUnit.HOURS));
	private final LongAdder messagesGated = new LongAdder();
	/**
	 * Stations whose counted hops are within maxLocalDigis; only messages addressed to these
	 * stations are gated to RF.
	 */
	private final Set<CallsignSSID> localRF = Collections.synchronizedSet(new TimedSet<>(1, TimeUnit.HOURS));
	private final AtomicLong localRFCount = new AtomicLong();
	/**
	 * Stations known to be on the net; messages addressed to them are kept off RF even when they
	 * are also in localRF.
	 */
	private final Set<CallsignSSID> netStations = Collections.synchronizedSet(new TimedSet<>(1, TimeUnit.HOURS));
	private final Set<CallsignSSID> passCalls = new HashSet<>();
	private final StringPrefixSet passPrefixes = new StringPrefixSet();
	private final Set<CallsignSSID> passCallPosits = new HashSet<>();
	private final StringPrefixSet passPrefixPosits = new StringPrefixSet();
	private final Set<CallsignSSID> passUnprotos = new HashSet<>();
	private final StringPrefixSet passUnprotoPrefixes = new StringPrefixSet();
	private final Set<String> passObjects = new HashSet<>();
	private final StringPrefixSet passObjectPrefixes = new StringPrefixSet();
	private final Map<CallsignSSID, CallsignSSID[]> callSpclPaths = new HashMap<>();
	private final StringPrefixMap<CallsignSSID[]> prefixSpclPaths = new StringPrefixMap<>();
	private final Set<CallsignSSID> passGates = new HashSet<>();
	private final int maxLocalDigis;
	private final Set<CallsignSSID> digiDontGate = new HashSet<>();
	/**
	 * Digipeaters that do not insert their own call; a flood alias right after one of them counts
	 * one hop less.
	 */
	private final Set<CallsignSSID> NOIDDigis = new HashSet<>();
	private final Set<String> UIFloodCalls = new HashSet<>();
	private final Set<String> UITraceCalls = new HashSet<>();
	private final PacketIntf radio;
	/**
	 * Originators heard on RF, filled only once the transmit thread exists; the transmit side uses
	 * it so RF traffic is not echoed back to RF.
	 */
	private final Set<CallsignSSID> igLastHeard = Collections.synchronizedSet(new TimedSet<>(1, TimeUnit.HOURS));
	public String getLogText() { return "IGATE " + stationCall.callSSID; }
	@Override
	public XMLElement getStatus(boolean detailed) {
		final XMLElement retxml = super.getStatus(detailed);
		final XMLElement tel = XMLElement.createElement("stations");
		tel.setAttribute("local", localRFCount);
		tel.setAttribute("direct", directRF.size());
		retxml.appendChild(tel);
		retxml.appendChild(XMLElement.createElement("messagesgatedtorf", messagesGated.toString()));
		if(detailed) retxml.appendChild(XMLElement.createElement("serialinterface", portProps.getProperty("IntfName")));
		return retxml;
	}

	/**
	 * Static because it runs inside the super(...) argument, before the instance exists.
	 * SatgateMode forces FullFeed on and RFTransmit off. Without FullFeed, ServerAdjuncts is
	 * turned on. ServerCommand is always removed.
	 */
	private static ciPropMap InitProps(ciPropMap portProps) {
		try (InputStream is = APRSIGate.class.getResourceAsStream(ciPropMap.defaultResourcePropertiesName(APRSIGate.class))) { portProps.loadDefaultsFromResource(is); } catch (IOException ie) { classlogger.log(Level.SEVERE, "aprsigate.properties not found.", ie); }
		if(portProps.getBooleanProperty("SatgateMode")) {
			portProps.setProperty("FullFeed", true);
			portProps.setProperty("RFTransmit", false);
		}
		if(!portProps.getBooleanProperty("FullFeed")) portProps.setProperty("ServerAdjuncts", true);
		portProps.remove("ServerCommand");
		return portProps;
	}
	/**
	 * Leaves radio null, with no paths or filters; configured instances come from
	 * getInternalClient.
	 */
	public APRSIGate() { bidirectional = false; maxLocalDigis = 0; radio = null; }
	private APRSIGate(ciPropMap props) {
		super(InitProps(props), CallsignSSID.parse(MiscTools.createDestAddress(APRSIGate.class, "I")));
		radio = PacketIntf.createPacketInterface(this);
		bidirectional = props.getBooleanProperty("RFTransmit");
		// A KISS TNC interface also needs an SSID that passes isAX25, while other interfaces need
		// only a valid call; invalid entries are filtered out of every path built below.
		final Predicate<CallsignSSID> ax25check = cs -> radio instanceof KISSTNCIntf ? cs.isValidCallSSID && cs.SSID.isAX25() : cs.isValidCallSSID;
		directCalls.put(stationCall, MiscTools.commaPattern.splitAsStream(props.getProperty("IGatePath", "")).map(CallsignSSID::parse).filter(ax25check).toArray(CallsignSSID[]::new));
		// Each entry is "CALL,DIGI,..."; the first field is the key and the rest is its path. A
		// single field gives an empty path, and an invalid key drops the whole entry.
		props.getPropertiesStream("DirectCallPaths").forEach(tstr -> { final String[] tclist = MiscTools.commaPattern.split(tstr); final CallsignSSID tc = CallsignSSID.parse(tclist[0]); if(ax25check.test(tc)) { if(tclist.length > 1) directCalls.put(tc, Arrays.stream(tclist, 1, tclist.length).map(CallsignSSID::parse).filter(ax25check).toArray(CallsignSSID[]::new)); else directCalls.put(tc, CallsignSSID.emptyCallArray); } });
		// Both net IDs are always blocked, so any RF packet carrying either in its path is dropped
		// at the noGateCalls check in run.
		noGateCalls.add(netID);
		noGateCalls.add(uvNetID);
		// RFONLY and NOGATE apply only when the property is absent; blank entries are skipped.
		Arrays.stream(props.getProperties("NoGateCalls", new String[] { "RFONLY", "NOGATE" })).filter(MiscTools::notEmpty).map(CallsignSSID::parse).forEach(noGateCalls::add);
		Arrays.stream(props.getProperties("NoGateISCalls", new String[] { uvNetID.callSSID })).filter(MiscTools::notEmpty).map(CallsignSSID::parse).forEach(noGateISCalls::add);
		// A trailing '*' marks a prefix and the entry must be at least four characters long, so
		// "AB1*" stores prefix "AB1". A shorter entry is logged and ignored.
		props.getPropertiesStream("GateCalls").forEach(tstr -> { if(tstr.endsWith("*")) { if(tstr.length() >= 4) passPrefixes.add(tstr.substring(0, tstr.length() - 1)); else classlogger.log(Level.INFO, "{0} not added; too short.", tstr); } else passCalls.add(CallsignSSID.parse(tstr)); });
		props.getPropertiesStream("GatePosits").forEach(tstr -> { if(tstr.endsWith("*")) { if(tstr.length() >= 4) passPrefixPosits.add(tstr.substring(0, tstr.length() - 1)); else classlogger.log(Level.INFO, "{0} not added; too short.", tstr); } else passCallPosits.add(CallsignSSID.parse(tstr)); });
		// In this configuration list, '~' stands for a literal '*' in an object name, because '*'
		// already marks a prefix. The filter built below maps it back to '~'.
		props.getPropertiesStream("GateObjects").forEach(tstr -> { if(tstr.endsWith("*")) { if(tstr.length() >= 4) passObjectPrefixes.add(tstr.substring(0, tstr.length() - 1).replace('~', '*')); else classlogger.log(Level.INFO, "{0} not added; too short.", tstr); } else passObjects.add(tstr.replace('~', '*')); });
		// Unproto prefixes need only three characters, which allows a two-character stem.
		props.getPropertiesStream("GateUnprotos").forEach(tstr -> { if(tstr.endsWith("*")) { if(tstr.length() >= 3) passUnprotoPrefixes.add(tstr.substring(0, tstr.length() - 1)); else classlogger.log(Level.INFO, "{0} not added; too short.", tstr); } else passUnprotos.add(CallsignSSID.parse(tstr)); });
		props.getPropertiesStream("GateIGates").map(CallsignSSID::parse).forEach(passGates::add);
		// Each entry is "CALL,DIGI,..." or "PREFIX*,DIGI,...". For a prefix the first entry wins
		// (computeIfAbsent/putIfAbsent), while for an exact call a later entry replaces an earlier
		// one.
		props.getPropertiesStream("SpecialPaths").forEach(tstra -> { final String[] tclist = MiscTools.commaPattern.split(tstra);
			if(tclist.length == 0) classlogger.log(Level.INFO, "{0} not added; empty.", tstra);
			else {
				final String tstr = tclist[0];
				if(tstr.endsWith("*")) { if(tstr.length() >= 4) {
						if(tclist.length > 1) prefixSpclPaths.computeIfAbsent(tstr.substring(0, tstr.length() - 1), k -> Arrays.stream(tclist, 1, tclist.length).map(CallsignSSID::parse).filter(ax25check).toArray(CallsignSSID[]::new));
						else prefixSpclPaths.putIfAbsent(tstr.substring(0, tstr.length() - 1), CallsignSSID.emptyCallArray);
				} else classlogger.log(Level.INFO, "{0} not added; too short.", tstr); }
				else {
					final CallsignSSID tcall = CallsignSSID.parse(tstr);
					if(tcall.isValidCallSSID) { if(tclist.length > 1) callSpclPaths.put(tcall, Arrays.stream(tclist, 1, tclist.length).map(CallsignSSID::parse).filter(ax25check).toArray(CallsignSSID[]::new));
						else callSpclPaths.put(tcall, CallsignSSID.emptyCallArray); } } } });
		maxLocalDigis = props.getIntegerProperty("MaxLocalDigis");
		props.getPropertiesStream("NOIDDigis").map(CallsignSSID::parse).filter(tdigi -> tdigi.isValidCallSSID).forEach(NOIDDigis::add);
		props.getPropertiesStream("DigiDontGate").map(CallsignSSID::parse).filter(tdigi -> tdigi.isValidCallSSID).forEach(digiDontGate::add);
		props.getPropertiesStream("UIFloodCalls").map(String::trim).filter(str -> str.length() >= 2).forEach(UIFloodCalls::add);
		props.getPropertiesStream("UITraceCalls").map(String::trim).filter(str -> str.length() >= 2).forEach(UITraceCalls::add);
		// Build the server filter command; cleared when nothing was appended to "filter"
		final StringBuilder sb = new StringBuilder("filter");
		// directCalls always holds the station's own entry, so a size above one means other direct
		// calls exist. Those calls, minus the station itself, join passCalls and passCallPosits in
		// one " b/" term.
		if(directCalls.size() > 1 || !passCalls.isEmpty() || !passCallPosits.isEmpty()) sb.append(Stream.concat(passCalls.stream(), Stream.concat(passCallPosits.stream(), directCalls.keySet().stream().filter(Predicate.isEqual(stationCall).negate()))).map(CallsignSSID::toString).collect(Collectors.joining("/", " b/", "")));
		if(!passPrefixes.isEmpty() || !passPrefixPosits.isEmpty()) sb.append(Stream.concat(passPrefixes.stream(), passPrefixPosits.stream()).collect(Collectors.joining("/", " p/", "")));
		if(!passUnprotos.isEmpty() || !passUnprotoPrefixes.isEmpty()) sb.append(Stream.concat(passUnprotos.stream().map(CallsignSSID::toString), passUnprotoPrefixes.stream().map(prefix -> prefix + '*')).collect(Collectors.joining("/", " u/", "")));
		if(!passGates.isEmpty()) sb.append(passGates.stream().map(CallsignSSID::toString).collect(Collectors.joining("/", " e/", "")));
		// Object names get '*' turned into '~' and '/' into '|' before joining, and prefixes get a
		// trailing '*'.
		if(!passObjects.isEmpty() || !passObjectPrefixes.isEmpty()) sb.append(Stream.concat(passObjects.stream().map(em -> em.replace('*', '~').replace('/', '|')), passObjectPrefixes.stream().map(prefix -> prefix.replace('*', '~').replace('/', '|') + '*')).collect(Collectors.joining("/", " os/", "")));
		// Six is the length of "filter", so when no term was appended the login command becomes
		// empty.
		if(sb.length() == 6) sb.setLength(0);
		// Creating the transmit thread here also turns on igLastHeard recording in run.
		xmtThread = new IGateXmt();
		setInternalClientLogin(sb.toString());
		if(isPositEnabled()) {
			final CapabilitiesInfo ci = new CapabilitiesInfo();
			ci.capabilities.put("IGATE", null);
			// The capability values are the live counters themselves, so later increments show up
			// in the capabilities.
			ci.capabilities.put("MSG_CNT", messagesGated);
			ci.capabilities.put("LOC_CNT", localRFCount);
			createCapabilitiesTask(ci);
		}
	}

	@Override protected InternalClientRcv getInternalClient(ciPropMap props) {
		// Returns null unless ClientType is IGate or loadHelper accepts the properties.
		if(!"IGate".equalsIgnoreCase(props.getProperty("ClientType")) && !loadHelper(props)) return null;
		return new APRSIGate(props);
	}
	/**
	 * Runs until an exception. A null packet from the radio is turned into one, so a radio failure
	 * ends the loop with a logged warning.
	 */
	@Override public void run() { try { for(;;) {
		final ClientPacket tpack = radio.GetPacket();
		if(tpack == null) throw new Exception("Radio Error");
		// Packets from direct-path calls heard on RF are never gated to the net.
		if(directCalls.containsKey(tpack.OrgCall)) continue;
		if(xmtThread != null) igLastHeard.add(tpack.OrgCall);
		boolean islocal = false;
		if(!tpack.path.isEmpty()) {
			if(tpack.path.stream().anyMatch(noGateCalls::contains)) continue;
			// Count RF hops used so far, including remaining hops implied by flood/trace aliases
			int totdigis = tpack.lastdigi + 1;
			// Only hops already used are counted, from index 0 through lastdigi. An alias with an
			// empty SSID whose stem is in UIFloodCalls and that ends in digit N adds N-1,
			// because one hop is already counted; with N = 3 that adds 2. If the previous entry is
			// a NOIDDigi, one is taken back off. A stem in UITraceCalls subtracts one.
			for(int i = 0; i <= tpack.lastdigi; ++i) {
				// A DigiDontGate digipeater among the used hops pushes the count to MAX_VALUE, so
				// the sender is never local. The packet is still passed on, with qAO.
				if(digiDontGate.contains(tpack.path.get(i))) { totdigis = Integer.MAX_VALUE; break; }
				final String tstr = tpack.path.get(i).callsign;
				if(tpack.path.get(i).SSID.text.isEmpty() && tstr.length() > 2 && Character.isDigit(tstr.charAt(tstr.length() - 1)))
					if(UIFloodCalls.contains(tstr.substring(0, tstr.length() - 1))) { totdigis += Character.digit(tstr.charAt(tstr.length() - 1), 10) - 1; if(i > 0 && NOIDDigis.contains(tpack.path.get(i - 1))) --totdigis; }
					else if(UITraceCalls.contains(tstr.substring(0, tstr.length() - 1))) --totdigis;
			}
			// The next unused path entry may be a partly used flood alias. Its ending digit minus
			// its one-digit SSID gives the hops already taken; for an alias ending in 3 with
			// SSID 1, two more hops are added.
			if(totdigis <= maxLocalDigis && tpack.path.size() > tpack.lastdigi + 1) {
				String tstr = tpack.path.get(tpack.lastdigi + 1).callsign;
				final String tssid = tpack.path.get(tpack.lastdigi + 1).SSID.text;
				if(tssid.length() == 1 && Character.isDigit(tssid.charAt(0)) && tstr.length() > 2 && Character.isDigit(tstr.charAt(tstr.length() - 1)) && UIFloodCalls.contains(tstr.substring(0, tstr.length() - 1))) { totdigis += Character.digit(tstr.charAt(tstr.length() - 1), 10) - Character.digit(tssid.charAt(0), 10); if(tpack.lastdigi >= 0 && NOIDDigis.contains(tpack.path.get(tpack.lastdigi))) --totdigis; }
				if(totdigis <= maxLocalDigis) { localRF.add(tpack.OrgCall); localRFCount.set(localRF.size()); islocal = true; }
			}
			// Example: a path whose lastdigi is -1 with no flood alias next gives totdigis 0, so
			// the sender is both local and direct. With lastdigi 1 and plain digipeaters it gives
			// 2, which is local only when maxLocalDigis is at least 2.
			if(totdigis <= maxLocalDigis) { localRF.add(tpack.OrgCall); localRFCount.set(localRF.size()); islocal = true; if(totdigis <= 0) directRF.add(tpack.OrgCall); }
		}
		else { localRF.add(tpack.OrgCall); localRFCount.set(localRF.size()); directRF.add(tpack.OrgCall); islocal = true; }
		// Net-originated third-party packets only mark their sender as a net station and are not
		// passed back to the server.
		if(tpack.isNetThirdParty()) netStations.add(tpack.OrgCall);
		else {
			// Inner originators of nested third-party packets are also recorded as heard on RF,
			// except direct calls.
			if(xmtThread != null) tpack.getAll3rdParty().map(pack -> pack.OrgCall).filter(MiscTools.not(directCalls::containsKey)).forEach(igLastHeard::add);
			if(tpack.getAll3rdParty().map(pack -> pack.OrgCall).anyMatch(directCalls::containsKey)) continue;
			// qAR, the bidirectional IGate construct, is used only when transmitting is on and the
			// sender is local. A DPRS interface packet addressed to dprstocall falls to qAO, the
			// receive-only construct.
			if(bidirectional && islocal && (!(radio instanceof DPRSIntf) || !DPRSIntf.dprstocall.equals(tpack.DestCall))) tpack.AddqPath(qStation.qAR.getStation(), stationCall);
			else tpack.AddqPath(qStation.qAO.getStation(), stationCall);
			passPacket(tpack);
		}
	} } catch(Exception e) {classlogger.log(Level.WARNING, "Parse Error", e); } }
	/**
	 * Transmit side: sends the gate's own packets, answers messages addressed to the gate, and
	 * picks server packets to send to RF.
	 */
	private class IGateXmt extends ClientXmt {
		/**
		 * Senders whose messages were gated to RF; the next posit from each is gated once, since
		 * remove succeeds only once.
		 */
		private final Set<CallsignSSID> localMsgs = Collections.synchronizedSet(new TimedSet<>(1, TimeUnit.HOURS));
		private final boolean SendPositsToRF = !APRSIGate.this.portProps.getProperty("DontSendPositsToRF", false);
		private IGateXmt() { super(APRSIGate.this); }
		/**
		 * Accepts whatever passPacketToClient accepts, plus any packet created by this gate's own
		 * receiver.
		 */
		@Override protected boolean sendPacketToClient(ClientPacket packetOut) { return passPacketToClient(packetOut) || APRSIGate.this.equals(packetOut.getClientRcv()); }
		@Override public void run() {
			outqueue.enable();
			for(;;) {
				final ClientPacket packet = GetPacket();
				// A cleared output queue ends the thread; an empty poll just yields and tries
				// again.
				if(outqueue.isCleared()) break;
				if(packet == null) { Thread.yield(); continue; }
				final PacketInfo pi = packet.getPacketInfo();
				// Packets this gate originates under its own call. Messages go to RF only for a
				// local, non-net addressee. Other packets go only when DontSendPositsToRF is off.
				// Both use the station's IGatePath.
				if(APRSIGate.this.equals(packet.getClientRcv()) && APRSIGate.this.stationCall.equals(packet.OrgCall)) { if(bidirectional) { if(pi instanceof MessageInfo) {
						if(localRF.contains(((MessageInfo)pi).Addressee) && !netStations.contains(((MessageInfo)pi).Addressee)) { radio.SendPacket(packet.newPath(-1, directCalls.get(APRSIGate.this.stationCall))); messagesGated.increment(); } }
					else { if(SendPositsToRF) radio.SendPacket(packet.newPath(-1, directCalls.get(APRSIGate.this.stationCall))); } } }
				else { if((pi instanceof MessageInfo) && ((MessageInfo)pi).Addressee.equals(APRSIGate.this.stationCall)) {
						// Acks addressed to the gate are consumed by checkAck and go no further.
						if(APRSIGate.this.checkAck(packet, false)) continue;
						final APRSPacket thirdpack = packet.getDeepest3rdParty();
						final MessageInfo msg = (MessageInfo)pi;
						// The ack goes to the innermost third-party originator, since the outer
						// sender may be only a relaying gate.
						if(msg.MessageID != null && msg.AckNumber != null) APRSIGate.this.sendAckRejMessage(thirdpack.OrgCall, true, msg);
						if(msg.msginfo instanceof MessageInfo.APRSQueryInfo) switch(((MessageInfo.APRSQueryInfo)msg.msginfo).query) {
							// Answers a 'D' query with the direct-heard list, e.g. "Directs= CALL1
							// CALL2", or just "Directs=" when the set is empty.
							case 'D': APRSIGate.this.sendUnnumberedMessage(thirdpack.OrgCall, directRF.stream().map(CallsignSSID::toString).collect(Collectors.joining(" ", "Directs= ", "")).trim()); break; } }
					else { if(bidirectional && !APRSIGate.this.equals(packet.getClientRcv())) {
							boolean nogate = false;
							final boolean hascalls = !noGateISCalls.isEmpty();
							// Holding the synchronized set's own lock keeps the receive thread
							// from adding to igLastHeard while these checks run together.
							synchronized(igLastHeard) {
								// A packet from a station heard on RF whose first path entry is
								// netID is that station's own traffic coming back from the net.
								// Its sender is marked as a net station and the packet is dropped.
								if(igLastHeard.contains(packet.OrgCall) && !packet.path.isEmpty() && netID.equals(packet.path.get(0))) { netStations.add(packet.OrgCall); continue; }
								// Walks the packet and its nested third-party packets; any
								// originator heard on RF, or any NoGateISCalls entry in a path,
								// blocks gating.
								for(APRSPacket tpack : packet) if(igLastHeard.contains(tpack.OrgCall) || (hascalls && tpack.path.stream().anyMatch(noGateISCalls::contains))) { nogate = true; break; }
								// Entries of qpath after the first that were heard on RF are
								// gating stations, so they are marked as net stations.
								IntStream.range(1, packet.qpath.size()).mapToObj(packet.qpath::get).filter(igLastHeard::contains).forEach(netStations::add);
							}
							if(nogate) continue;
							APRSPacket outpack = null;
							final APRSPacket thirdpack = packet.getDeepest3rdParty();
							// A direct call's packet is sent only when its first path entry is
							// netID and lastdigi is 0.
							if(directCalls.containsKey(packet.OrgCall) && packet.lastdigi == 0 && netID.equals(packet.path.get(0))) outpack = getOutPack(packet);
							else { if(passCalls.contains(thirdpack.OrgCall) || passUnprotos.contains(thirdpack.DestCall)) outpack = getOutPack(packet);
								else { if(thirdpack.isPosit() && passCallPosits.contains(thirdpack.OrgCall)) outpack = getOutPack(packet);
								else { if((pi != null) && (pi.getObjectItemInfo() != null) && passObjects.contains(pi.getObjectItemInfo().objectName)) outpack = getOutPack(packet);
								else { if(pi instanceof MessageInfo) { final CallsignSSID addressee = ((MessageInfo)pi).Addressee;
									// Locked on localRF so the membership tests and the update are
									// done as one step. A message to a local station that is not
									// on the net, and not sent to itself, is gated, its sender
									// remembered and the counter raised.
									synchronized(localRF) { if(localRF.contains(addressee) && !netStations.contains(addressee) && !thirdpack.OrgCall.equals(addressee)) { outpack = getOutPack(packet); localMsgs.add(thirdpack.OrgCall); messagesGated.increment(); } } }
								else { if(thirdpack.isPosit() && localMsgs.remove(thirdpack.OrgCall)) outpack = getOutPack(packet); }
							} } } }
							// Prefix rules are tried only after every exact-match rule has failed.
							if((outpack == null) && passPrefixes.contains(thirdpack.OrgCall.callSSID)) outpack = getOutPack(packet);
							if((outpack == null) && passUnprotoPrefixes.contains(thirdpack.DestCall.callSSID)) outpack = getOutPack(packet);
							if((outpack == null) && thirdpack.isPosit() && passPrefixPosits.contains(thirdpack.OrgCall.callSSID)) outpack = getOutPack(packet);
							if((outpack == null) && (pi != null) && (pi.getObjectItemInfo() != null) && passObjectPrefixes.contains(pi.getObjectItemInfo().objectName)) outpack = getOutPack(packet);
							// qpath index 1 is compared against GateIGates, so all traffic through
							// a listed gate is passed.
							if((outpack == null) && !passGates.isEmpty() && packet.qpath.size() > 1 && passGates.contains(packet.qpath.get(1))) outpack = getOutPack(packet);
							if(outpack != null) radio.SendPacket(outpack);
						} } }
				}
		}
		@Override public void updateXmtdTotals(int bytes, boolean isline, boolean ispacket) { super.updateXmtdTotals(bytes, isline, ispacket); }
		/**
		 * Path order: a direct call's own path, kept without third-party wrapping; then a special
		 * path by message addressee, origin and destination in turn; then the station's IGatePath.
		 * Every path except the first is wrapped as a third-party packet from this station.
		 */
		private APRSPacket getOutPack(ClientPacket packet) {
			CallsignSSID[] path = directCalls.get(packet.OrgCall);
			if(path != null) return packet.newPath(-1, path);
			final PacketInfo pi = packet.getPacketInfo();
			if(pi instanceof MessageInfo) path = getSpecialPath(((MessageInfo)pi).Addressee);
			if(path == null) { path = getSpecialPath(packet.OrgCall);
				if(path == null) { path = getSpecialPath(packet.DestCall);
					if(path == null) path = directCalls.get(APRSIGate.this.stationCall); } }
			return packet.createThirdParty(APRSIGate.this.stationCall, APRSIGate.this.ToCall, Arrays.asList(path), netID); }
		/**
		 * An exact-call special path takes priority over a prefix match; returns null when neither
		 * exists.
		 */
		private CallsignSSID[] getSpecialPath(CallsignSSID testcall) {
			CallsignSSID[] path = callSpclPaths.get(testcall);
			if(path == null) path = prefixSpclPaths.getIfPrefixExists(testcall.callSSID);
			return path; }
	}

	/**
	 * Radio interface plug-in found through ServiceLoader using the add-on class loader. Each
	 * provider's getPacketInterface returns null when the configuration is not meant for it.
	 */
	public abstract static class PacketIntf {
		private static final ServiceLoader<PacketIntf> sl = ServiceLoader.load(PacketIntf.class, AddonClassLoader.getClassLoader());
		protected final APRSIGate parent;
		protected abstract PacketIntf getPacketInterface(APRSIGate parent);
		/**
		 * Matches the configured interface name against this class's full name, ignoring case.
		 */
		protected final boolean loadHelper(String packetIntfClass) { return getClass().getName().equalsIgnoreCase(packetIntfClass); }
		protected static Set<String> createInterfaceTypeSet(final String... types) {
			final Set<String> tset = new TreeSet<>(String.CASE_INSENSITIVE_ORDER); tset.addAll(Arrays.asList(types)); return tset; }
		/**
		 * Returns the first non-null interface in loader order. If no provider matches, or an
		 * exception occurs, the result is null and the exception is logged with the
		 * PacketInterface setting, or "KISS" when it is unset.
		 */
		protected static PacketIntf createPacketInterface(APRSIGate parent) { try { for(PacketIntf intf : sl) { final PacketIntf intfi = intf.getPacketInterface(parent); if(intfi != null) return intfi; } } catch(Exception e) { classlogger.log(Level.WARNING, "Error loading ".concat(parent.portProps.getProperty("PacketInterface", "KISS")), e); } return null; }
		/**
		 * Leaves parent null, for provider instances built by ServiceLoader that only act as
		 * factories.
		 */
		protected PacketIntf() { this.parent = null; }
		protected PacketIntf(APRSIGate parent) { this.parent = parent; }
		protected final void updateRcvdTotals(int bytes, boolean isline, boolean ispacket) { parent.updateRcvdTotals(bytes, isline, ispacket); }
		/**
		 * Transmit totals are forwarded only once the transmit thread exists.
		 */
		protected final void updateXmtdTotals(int bytes, boolean isline, boolean ispacket) { if(parent.xmtThread != null) ((IGateXmt)parent.xmtThread).updateXmtdTotals(bytes, isline, ispacket); }
		public abstract void SendPacket(APRSPacket packet);
		public abstract ClientPacket GetPacket();
	}
}
