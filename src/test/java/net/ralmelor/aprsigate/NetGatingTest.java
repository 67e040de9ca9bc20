package net.ralmelor.aprsigate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Packets from the net gated to RF through a KISS TNC, and messages to the IGate's own call. */
class NetGatingTest {
	private static final String POSIT = ":!4903.50N/07201.75W-", VIA = ",TCPIP*,qAC,T2TEST";

	/** Heard on RF first, so that the station is local; its gated line is awaited. */
	private static void heard(Harness h, String... calls) throws Exception { for(String call : calls) { h.rf(call + ">APRS" + POSIT); h.printed(); } }

	@Test void messagesAndChosenStationsGoToRF() throws Exception {
		try(Harness h = new Harness("GateCalls=K1GC", "DirectCallPaths=N0CALL-7,WIDE2-1", "GateIGates=T2GATE")) {
			heard(h, "N0ABC");
			h.fromNet("W2AAA>APRS,TCPIP*,qAR" + POSIT);                          // a q construct with no gate call
			h.fromNet("W2BBB>APRS,TCPIP*,qAR,T2GATE" + POSIT);
			h.fromNet("W1XYZ>APRS" + VIA + "::N0UNK    :never heard{1");
			h.fromNet("W1XYZ>APRS" + VIA + "::N0ABC    :hello{1");
			h.fromNet("W1XYZ>APRS" + VIA + POSIT);
			h.fromNet("W1XYZ>APRS" + VIA + POSIT);
			h.fromNet("N0CALL-7>APRS" + VIA + POSIT);
			h.fromNet("K1GC>APRS" + VIA + POSIT);
			assertEquals("N0CALL-10>APZI,WIDE1-1:}W2BBB>APRS,TCPIP,N0CALL-10*" + POSIT, h.toRF());
			assertEquals("N0CALL-10>APZI,WIDE1-1:}W1XYZ>APRS,TCPIP,N0CALL-10*::N0ABC    :hello{1", h.toRF());
			assertEquals("N0CALL-10>APZI,WIDE1-1:}W1XYZ>APRS,TCPIP,N0CALL-10*" + POSIT, h.toRF());
			assertEquals("N0CALL-7>APRS,WIDE2-1" + POSIT, h.toRF());
			assertEquals("N0CALL-10>APZI,WIDE1-1:}K1GC>APRS,TCPIP,N0CALL-10*" + POSIT, h.toRF());
			assertTrue(h.status().contains("<messagesgatedtorf>1</messagesgatedtorf>"), h.status());
		}
	}

	/** The addressee's special path, then the originator's, then the destination's; an exact call before a prefix. */
	@Test void specialPathOrder() throws Exception {
		try(Harness h = new Harness("SpecialPaths=N0ABC,WIDE2-2;N0A*,WIDE3-3;W1X*,WIDE4-4;APX*,WIDE5-5")) {
			heard(h, "N0ABC", "N0AXY", "N0DEF");
			h.fromNet("W1XYZ>APRS" + VIA + "::N0ABC    :a");
			h.fromNet("W1XYZ>APRS" + VIA + "::N0AXY    :b");
			h.fromNet("W1XYZ>APX123" + VIA + "::N0DEF    :c");
			h.fromNet("W9AAA>APX123" + VIA + "::N0DEF    :d");
			for(String path : new String[] { "WIDE2-2", "WIDE3-3", "WIDE4-4", "WIDE5-5" }) assertTrue(h.toRF().startsWith("N0CALL-10>APZI," + path + ":}"), path);
		}
	}

	@Test void loopsAreStopped() throws Exception {
		try(Harness h = new Harness("GateCalls=N0ABC;W1XYZ")) {
			heard(h, "N0ABC");
			h.fromNet("N0ABC>APRS,WIDE1-1*,qAR,K1IG" + POSIT);                  // originator heard on RF
			h.fromNet("W1XYZ>APRS" + VIA + ":}N0ABC>APRS,TCPIP,W1XYZ*" + POSIT); // nested originator heard on RF
			h.fromNet("W1XYZ>APRS,TCPXX*,qAX,T2TEST" + POSIT);                  // NoGateISCalls in the path
			h.fromNet("N0ABC>APRS" + VIA + POSIT);                              // back with TCPIP first: a net station
			h.fromNet("W9AAA>APRS" + VIA + "::N0ABC    :to a net station");
			h.fromNet("W1XYZ>APRS" + VIA + POSIT);
			assertEquals("N0CALL-10>APZI,WIDE1-1:}W1XYZ>APRS,TCPIP,N0CALL-10*" + POSIT, h.toRF());
		}
	}

	@Test void acksAndQueriesToTheIGate() throws Exception {
		try(Harness h = new Harness()) {
			heard(h, "N0ABC");
			h.fromNet("W1XYZ>APRS" + VIA + "::N0CALL-10:ack3");
			h.fromNet("W1XYZ>APRS" + VIA + "::N0CALL-10:hi{7}");
			h.fromNet("N0ABC>APRS" + VIA + "::N0CALL-10:?APRSD{8}");
			assertEquals("N0CALL-10>APZI,TCPIP*,qAC,N0CALL-10::W1XYZ    :ack7", h.printed());
			assertEquals("N0CALL-10>APZI,TCPIP*,qAC,N0CALL-10::N0ABC    :ack8", h.printed());
			assertEquals("N0CALL-10>APZI,TCPIP*,qAC,N0CALL-10::N0ABC    :Directs= N0ABC", h.printed());
			assertEquals("N0CALL-10>APZI,WIDE1-1::N0ABC    :ack8", h.toRF());
			assertEquals("N0CALL-10>APZI,WIDE1-1::N0ABC    :Directs= N0ABC", h.toRF());
		}
	}
}
