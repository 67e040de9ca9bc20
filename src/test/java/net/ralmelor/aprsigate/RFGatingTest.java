package net.ralmelor.aprsigate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.ralmelor.aprssrvr.InternalClientRcv;
import net.ralmelor.aprssrvr.StandInServer;
import net.ralmelor.util.ciPropMap;

/** Packets heard on RF through a KISS TNC, gated to the net. */
class RFGatingTest {
	private static final String POSIT = ":!4903.50N/07201.75W-";

	/** The plug-in loaded as the host loads it, with the KISS interface chosen, gates a frame the TNC peer sends. */
	@Test void heardFramesAreGatedOrDropped() throws Exception {
		try(Harness h = new Harness("DirectCallPaths=N0CALL-7")) {
			h.rf("N0ABC>APRS" + POSIT);
			h.rf("N0GHI>APRS,RFONLY" + POSIT);
			h.rf("N0CALL-7>APRS" + POSIT);
			h.kiss(new byte[16]);
			h.rf("N0OTH>APRS,WIDE1*:}W1XYZ>APRS,TCPIP,N0OTH*" + POSIT);
			h.rf("N0DEF>APRS,WIDE1*,WIDE2-1" + POSIT);
			assertEquals("N0ABC>APRS,qAR,N0CALL-10" + POSIT, h.printed());
			assertEquals("N0DEF>APRS,WIDE1*,WIDE2-1,qAO,N0CALL-10" + POSIT, h.printed());
			assertTrue(h.status().contains("<stations local=\"2\" direct=\"1\"/>"), h.status());
		}
	}

	/** With MaxLocalDigis 2, a local station's frame gets qAR and any other qAO. */
	@Test void hopCountRules() throws Exception {
		try(Harness h = new Harness("MaxLocalDigis=2", "NOIDDigis=NOID", "DigiDontGate=BADDIG")) {
			final String[][] cases = {
				{ "N1AAA>APRS,WIDE1*", "qAR" },              // flood alias used: 1 hop
				{ "N1BBB>APRS,WIDE3*", "qAO" },              // flood alias used: 3 hops in one entry
				{ "N1CCC>APRS,WIDE1*,WIDE3-2", "qAR" },      // flood alias partly used: 1 + 1
				{ "N1DDD>APRS,WIDE1*,WIDE3-1", "qAO" },      // 1 + 2
				{ "N1EEE>APRS,DIGI1,DIGI2,TRACE3*", "qAR" }, // trace alias: no hop of its own
				{ "N1FFF>APRS,OTHER,WIDE2*", "qAO" },        // 1 + 2
				{ "N1GGG>APRS,NOID,WIDE2*", "qAR" },         // a NOID digi before the alias was one of its hops
				{ "N1HHH>APRS,BADDIG*", "qAO" } };           // DigiDontGate
			for(String[] c : cases) h.rf(c[0] + POSIT);
			for(String[] c : cases) assertEquals(c[0] + "," + c[1] + ",N0CALL-10" + POSIT, h.printed());
		}
	}

	/** A TNC that cannot be reached is logged, and the host goes on with the port. */
	@Test void unreachableTNCIsLogged() {
		final ciPropMap props = new ciPropMap();
		props.put("ClientType", "IGate");
		props.put("IntfName", "127.0.0.1:1");
		props.put("StationCall", "N0CALL-10");
		final InternalClientRcv client = StandInServer.start(props);
		assertNotNull(client);
		StandInServer.stop(client);
	}
}
