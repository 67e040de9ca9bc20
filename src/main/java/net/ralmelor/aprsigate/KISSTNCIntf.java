/*
 * Moves packets between the gateway and a KISS TNC on a named serial interface. SendPacket encodes
 * each outgoing packet as an AX.25 frame and writes it as KISS on the configured TNC port.
 * GetPacket reads KISS frames from that port, parses them as AX.25, and has the parent gateway
 * turn the header into a ClientPacket. It loops until one frame is accepted, counting each
 * rejected frame, and returns null only on a read error.
 */
package net.ralmelor.aprsigate;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprssrvr.ClientRcv;
import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.AX25Packet;

public final class KISSTNCIntf extends APRSIGate.PacketIntf {
    private static final Logger classlogger = Logger.getLogger(KISSTNCIntf.class.getName());
    
    private final SerialIntf.SerialInputStream sis;
    private final SerialIntf.SerialInputStream.SerialOutputStream sos;
    private final int tncPort;
    /**
     * PacketInterface values that select this interface; getPacketInterface treats an unset
     * property as KISS, so an unconfigured port gets this interface.
     */
    private static final Set<String> types = createInterfaceTypeSet("APRS","KISS","TNC");

	@Override
	protected APRSIGate.PacketIntf getPacketInterface(APRSIGate newparent) {
		if(types.contains(newparent.portProps.getProperty("PacketInterface","KISS")) || loadHelper(newparent.portProps.getProperty("PacketInterface")))
			return new KISSTNCIntf(newparent);
		else
			return null;
	}

    /**
     * Public no-argument ServiceLoader provider constructor; this instance has no streams.
     */
    public KISSTNCIntf() {
        sis = null;
        sos = null;
        tncPort = 0;
    }

    private KISSTNCIntf(APRSIGate igate) {
        super(igate);
        SerialIntf serintf = Objects.requireNonNull(SerialIntf.getInterface(igate.portProps.getProperty("IntfName")),"No serial interface found for " + igate.portProps.getProperty("IntfName"));
        sis = serintf.getInputStream();
        sos = sis.getOutputStream();
        // The TNC port, defaulting to 0, selects which KISS port is both written and read.
        tncPort = igate.portProps.getProperty("TNCPort", 0);
    }

    @Override
    public void SendPacket(APRSPacket outpacket) {
        try {
            final byte[] kissout = outpacket.getAX25().createPacket();
            sos.writeKISS(tncPort, kissout);
            updateXmtdTotals(kissout.length+1,true,true);
        }
        catch(IOException ie) {
            classlogger.log(Level.WARNING, "Write Error", ie);
        }
    }

    @Override
    public ClientRcv.ClientPacket GetPacket() {
        try {
            while(true) {
                final byte[] kissin = sis.ReadKISS(tncPort);
                // Frames under 17 bytes are counted as rejected and skipped without parsing.
                if(kissin.length < 17) {
                    updateRcvdTotals(kissin.length,true,false);
                    continue;
                }

                try {
                    final AX25Packet axpack = AX25Packet.parsePacket(kissin);

                    if(axpack == null) {
                        updateRcvdTotals(kissin.length,true,false);
                        continue;
                    }

                    final ClientRcv.ClientPacket tpack = parent.parseAX25Header(axpack);

                    if(tpack == null) {
                        updateRcvdTotals(kissin.length,true,false);
                        continue;
                    }

                    updateRcvdTotals(kissin.length,true,true);
                    return tpack;
                }
                catch(Exception pe) {
                    updateRcvdTotals(kissin.length,true,false);
                    classlogger.log(Level.FINER, pe, () -> Arrays.toString(kissin));
                }
            }
        }
        catch(IOException ie) {
            classlogger.log(Level.WARNING, "Read Error", ie);
            return null;
        }
    }
}
