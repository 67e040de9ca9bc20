package net.ralmelor.aprsigate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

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
			h.rf("N0DEF>APRS" + POSIT);
			assertEquals("N0ABC>APRS,qAR,N0CALL-10" + POSIT, h.printed());
			assertEquals("N0DEF>APRS,qAR,N0CALL-10" + POSIT, h.printed());
			assertTrue(h.status().contains("<stations local=\"3\" direct=\"2\"/>"), h.status());
		}
	}
}
