/*
 * Tests drive the IGate's DPRS interface through Harness, which sends lines as the radio and
 * checks what the server prints or what comes back to the radio. NMEA sentences supply a position
 * that a later message line joins. "$$CRC" lines carry whole TNC2 packets both ways.
 */
package net.ralmelor.aprsigate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The D-STAR radio's DPRS serial stream; checksums and CRCs here were worked out apart from the code. */
class DPRSIntfTest {
	private static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
	private static final String GPSA = "$$CRC3E4F,N0DEF-7>APRS,DSTAR*:!4807.04N/01131.00E>good";

	@Test void receivesPositionsFromNMEAAndMessageLines() throws Exception {
		try(Harness h = new Harness("PacketInterface=DPRS")) {
			h.radio(RMC);
			h.radio("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
			h.radio("N0CALL B,MV  Hello*59        ");
			// One packet joins the RMC's position, course 084 and speed 022, the GGA's altitude as
			// /A=001789 (545.4 m / 0.3048 ≈ 1789 ft) and the message text. The radio call "N0CALL
			// B" becomes N0CALL-B.
			assertEquals("N0CALL-B>APDPRS,DSTAR*,qAO,N0CALL-10:!4807.04N/01131.00E>084/022/A=001789Hello", h.printed());
		}
	}

	@Test void sendsGatedPacketsAsCRCLines() throws Exception {
		try(Harness h = new Harness("PacketInterface=DPRS")) {
			h.radio(GPSA);
			// A CRC line's packet is gated with qAR, and its sender N0DEF-7 counts as heard on RF.
			assertEquals("N0DEF-7>APRS,DSTAR*,qAR,N0CALL-10:!4807.04N/01131.00E>good", h.printed());
			h.fromNet("W1XYZ>APRS,TCPIP*,qAC,T2TEST::N0DEF-7  :hi{5");
			// A net message to that station goes back to the radio as a CRC line wrapping the
			// third-party packet.
			assertEquals("$$CRC061B,N0CALL-10>APZI,DSTAR*:}W1XYZ>APRS,TCPIP,N0CALL-10*::N0DEF-7  :hi{5", h.radioLine());
		}
	}

	@Test void badChecksumsAreDroppedAndD74AndLongLinesRead() throws Exception {
		try(Harness h = new Harness("PacketInterface=DPRS", "parseD74=true")) {
			h.radio(RMC);
			h.radio("K0BAD  C,MV  bad xor*38      ");
			h.radio(RMC.replace("*6A", "*00"));
			h.radio("N0CALL B,MV  Hello*59        ");
			h.radio(GPSA.replace("3E4F", "3E4E"));
			h.radio(RMC);
			h.radio("N0D74  D,                    ");
			h.radio("X".repeat(500) + GPSA);
			// The first printed line comes from the D74 line, so none of the earlier message, NMEA
			// or CRC lines made a packet. It has course and speed but no altitude, since no GGA
			// was sent.
			assertEquals("N0D74-D>APDPRS,DSTAR*,qAO,N0CALL-10:!4807.04N\\01131.00EK084/022", h.printed());
			// A CRC packet is still found after 500 leading characters.
			assertEquals("N0DEF-7>APRS,DSTAR*,qAR,N0CALL-10:!4807.04N/01131.00E>good", h.printed());
		}
	}

	/** A station's repeat within dupeDelay is not forwarded, and an 8-character call is that station with an SSID. */
	@Test void repeatsOfOneStationAreDropped() throws Exception {
		try(Harness h = new Harness("PacketInterface=DPRS")) {
			h.radio(RMC);
			h.radio("KD0ABCDE,MV  Hi*3A           ");
			h.radio(RMC);
			h.radio("KD0ABCDE,MV  Hi*3A           ");
			h.radio("$$CRC1105,KD0ABCDE>APRS,DSTAR*:!4807.04N/01131.00E>same");
			h.radio(GPSA);
			// The CRC packet from the same call is also dropped, though its text differs.
			assertEquals("KD0ABCDE>APDPRS,DSTAR*,qAO,N0CALL-10:!4807.04N/01131.00E>084/022Hi", h.printed());
			assertEquals("N0DEF-7>APRS,DSTAR*,qAR,N0CALL-10:!4807.04N/01131.00E>good", h.printed());
		}
	}
}
