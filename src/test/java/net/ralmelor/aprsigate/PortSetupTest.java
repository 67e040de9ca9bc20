/*
 * Starts ports through Harness with chosen settings and checks the printed login filter. It also
 * checks that satgate mode gates RF to the net but sends nothing to RF, and it checks the status
 * XML and the capabilities packets.
 */
package net.ralmelor.aprsigate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

/** The login filter, the modes the settings choose, the status and the capabilities report. */
class PortSetupTest {
	@Test void loginFilterHasEveryPart() throws Exception {
		try(Harness h = new Harness("GateCalls=K1GC;W1X*;AB*", "GatePosits=K2GP;W2Y*", "DirectCallPaths=N0CALL-7,WIDE2-1", "GateUnprotos=APRS;BE*", "GateIGates=K3IG", "GateObjects=WX~/1;HAM*")) {
			// Exact calls from GateCalls, GatePosits and DirectCallPaths go under b/. The prefixes
			// W1X* and W2Y* go under p/ without '*'. Object names go under os/, with '/' written
			// as '|'.
			assertEquals("# filter b/K1GC/K2GP/N0CALL-7 p/W1X/W2Y u/APRS/BE* e/K3IG os/WX~|1/HAM*", h.login);
		}
		// With no gating settings no filter line is printed.
		try(Harness h = new Harness()) { assertNull(h.login); }
	}

	@Test void satgateModeNeverTransmits() throws Exception {
		try(Harness h = new Harness("SatgateMode=true")) {
			h.rf("N0ABC>APRS:>heard");
			assertEquals("N0ABC>APRS,qAO,N0CALL-10:>heard", h.printed());
			h.fromNet("W1XYZ>APRS,TCPIP*,qAC,T2TEST::N0ABC    :hello");
			// The read fails after the 2-second socket timeout set in Harness.
			assertThrows(SocketTimeoutException.class, h::toRF);
			// ServerAdjuncts stays unset here, while the transmitting port below sets it to
			// "true".
			assertNull(h.client.portProps.get("ServerAdjuncts"));
		}
	}

	@Test void statusAndCapabilitiesCountGatedStations() throws Exception {
		try(Harness h = new Harness("PositInterval=1", "DontSendPositsToRF=true")) {
			assertEquals("N0CALL-10>APZI,TCPIP*,qAC,N0CALL-10:<IGATE,MSG_CNT=0,LOC_CNT=0", h.printed());
			h.rf("N0ABC>APRS:>heard");
			assertEquals("N0ABC>APRS,qAR,N0CALL-10:>heard", h.printed());
			h.fromNet("W1XYZ>APRS,TCPIP*,qAC,T2TEST::N0ABC    :hello");
			assertEquals("N0CALL-10>APZI,WIDE1-1:}W1XYZ>APRS,TCPIP,N0CALL-10*::N0ABC    :hello", h.toRF());
			String caps;
			// Capabilities packets repeat, so lines are read until both counts reach 1, or until
			// printed() gives null after 5 seconds.
			do caps = h.printed(); while(caps != null && !caps.endsWith("MSG_CNT=1,LOC_CNT=1"));
			assertEquals("N0CALL-10>APZI,TCPIP*,qAC,N0CALL-10:<IGATE,MSG_CNT=1,LOC_CNT=1", caps);
			// One station heard on RF and one message gated to it make the counts 1 local, 1
			// direct and 1 message.
			assertTrue(h.status().contains("<stations local=\"1\" direct=\"1\"/><messagesgatedtorf>1</messagesgatedtorf><serialinterface>127.0.0.1:"), h.status());
			assertEquals("true", h.client.portProps.get("ServerAdjuncts"));
		}
	}
}
