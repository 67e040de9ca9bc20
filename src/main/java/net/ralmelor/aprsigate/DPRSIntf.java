/*
 * Links the APRS gateway to a D-STAR data stream on a serial interface. Outgoing packets are sent
 * as "$$CRC" text lines routed via DSTAR, each carrying a CCITT CRC. Incoming lines take one of
 * two paths. A GPS-A line holds a complete TNC2 packet, so it is CRC-checked and parsed at once.
 * NMEA RMC/GGA sentences instead build a pending fix, which becomes a packet only when a following
 * 29-character stanza supplies the station and its symbol. Both paths share lastPacket and
 * dupeDelay to hold back repeat positions from one originator, and every matcher reads the single
 * lineCharBuf relative to its current position.
 */
package net.ralmelor.aprsigate;

import java.io.EOFException;
import java.io.IOException;
import java.nio.CharBuffer;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.aprs.PositInfo;
import net.ralmelor.aprs.ThirdPartyInfo;
import net.ralmelor.aprssrvr.ClientRcv.ClientPacket;
import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.CCITTCRC;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XORChecksum;

public final class DPRSIntf extends APRSIGate.PacketIntf {
    private static final Logger classlogger = Logger.getLogger(DPRSIntf.class.getName());
    
    /**
     * Capacity of both the line reader and lineCharBuf; a line read at exactly this length is
     * treated as a fragment of a longer line.
     */
    private static final int maxBufSize = 512;
    private final LineInputStream sis;
    private final SerialIntf.SerialInputStream.SerialOutputStream sos;
    /**
     * Seconds within which a repeat position from the same originator is suppressed, and after
     * which a quiet line drops the pending fix.
     */
    private final long dupeDelay;
    private final boolean parseD74;

    /**
     * Public no-argument constructor, as ServiceLoader needs for a provider; this instance has no
     * streams, and getPacketInterface builds the working one.
     */
    public DPRSIntf() {
        sis = null;
        sos = null;
        dupeDelay = 0; parseD74 = false;
        emptyPacket = null;
    }

    private DPRSIntf(APRSIGate ig) {
        super(ig);
        // Throws NullPointerException naming the IntfName value when no serial interface has that
        // name.
        SerialIntf serintf = Objects.requireNonNull(SerialIntf.getInterface(ig.portProps.getProperty("IntfName")),"No serial interface found for " + ig.portProps.getProperty("IntfName"));
        SerialIntf.SerialInputStream tsis = serintf.getInputStream();
        sis = new LineInputStream(tsis, maxBufSize);
        sos = tsis.getOutputStream();
        dupeDelay = ig.portProps.getProperty("dupeDelay", 10L);
        parseD74 = ig.portProps.getProperty("parseD74", false);
        // Non-null result that processGPSA gives for suppressed or invalid packets, so GetPacket
        // can tell it apart from a null parse failure.
        emptyPacket = ig.getRawClientPacket(MiscTools.emptybyteArray);
    }

    /**
     * Prefix of every sent line; its four zeros, at index 5 to 8, are overwritten with the CRC
     * digits.
     */
    private static final byte[] GPSACRC = MiscTools.getASCIIBytes("$$CRC0000,");
    private static final CallsignSSID[] dstarpath = new CallsignSSID[] {CallsignSSID.parse("DSTAR")};

    @Override
    public void SendPacket(final APRSPacket outpacket) {
        final APRSPacket tpack = outpacket.newPath(0, dstarpath);
        final byte[] newline = Arrays.copyOf(GPSACRC, GPSACRC.length + tpack.getTNC2Bytes().length + 1);
        System.arraycopy(tpack.getTNC2Bytes(), 0, newline, GPSACRC.length, tpack.getTNC2Bytes().length);
        newline[newline.length - 1] = 0x0d;
        // The CRC runs from just after the prefix's comma through the trailing CR; processGPSA
        // checks the same span from index 9, because its copy starts one '$' later.
        final CCITTCRC sendcrc = dstarcrc.get();
        sendcrc.reset();
        sendcrc.update(newline, GPSACRC.length, newline.length - GPSACRC.length);
        getCRCChars(newline, 5, sendcrc.getValue());
        try
        {
            sos.write(newline);
            updateXmtdTotals(newline.length, true, true);
        }
        catch(IOException ie) {
            classlogger.log(Level.WARNING, "Write Error", ie);
        }
    }

    protected static final CallsignSSID dprstocall = CallsignSSID.parse("APDPRS");
    /**
     * One CRC object per thread, reset before each use, so concurrent send and receive calls don't
     * share running state.
     */
    private static final ThreadLocal<CCITTCRC> dstarcrc = ThreadLocal.withInitial(CCITTCRC::new);

    /**
     * Every matcher below reads this buffer, and CharBuffer indices count from its position, so
     * moving the position shifts what each matcher sees after reset or region.
     */
    private final CharBuffer lineCharBuf = CharBuffer.allocate(maxBufSize);
    private static final Pattern GPS_Apat = Pattern.compile("(?>[$]CRC[0-9A-F]{4}+,[0-9A-Z-]{3,9}+>[0-9A-Z-]{1,9}+,DSTAR[*]:).+$");
    private final Matcher gpsaMatcher = GPS_Apat.matcher(lineCharBuf);
    private static final Pattern GPSpat = Pattern.compile("(?>[$]GP(?>RMC|GGA)(?:,[-.0-9A-Z]{0,10}+){10,16}+[*][0-9A-F]{2}+)$");
    private final Matcher gpsMatcher = GPSpat.matcher(lineCharBuf);
    /**
     * Callsign stanza: an 8-character station field, a comma, then 20 printable characters; its
     * comma sits 21 characters from the line end.
     */
    private static final Pattern GenMsgPat = Pattern.compile("^(?>[ 0-9A-Z]{8}+,)\\p{Print}{20}+$");
    private final Matcher genMsgMatcher = GenMsgPat.matcher(lineCharBuf);
    /**
     * Message part of the stanza: a 3-character symbol code, a space, up to 13 characters of text,
     * '*', then two hex digits; group 1 is the span the XOR checksum covers.
     */
    private static final Pattern MsgLinePat = Pattern.compile("^(((?>[ABDHJLMNOPQS][0-9A-Z][ 0-9A-Z]))\\ (\\p{Print}{0,13}))[*]([0-9A-F]{2}+)\\ *$");
    private final Matcher msgLineMatcher = MsgLinePat.matcher(lineCharBuf);
    private static final Pattern dstarStationPat = Pattern.compile("^([0-9A-Z]{3,7}+)[ ]{0,4}([ 0-9A-Z])$");
    private final Matcher dstarStationMatcher = dstarStationPat.matcher(lineCharBuf);
    /**
     * A blank 20-character message part, accepted in place of a message only when parseD74 is set.
     */
    private static final Pattern D74Pat = Pattern.compile("^[ ]{20}+$");
    private final Matcher D74Matcher = D74Pat.matcher(lineCharBuf);
    
    /**
     * Reads the first 8 characters at the buffer position. "AB1CD  X" gives call AB1CD with suffix
     * X; only a call that fills all 7 places also passes the trimmed field as the third argument.
     * A non-matching field gives emptyCall.
     */
    private CallsignSSID convertDSTARStation() {
        if(dstarStationMatcher.region(0, 8).matches()) {
            if(dstarStationMatcher.end(1) == 7) {
                return CallsignSSID.create(dstarStationMatcher.group(1), dstarStationMatcher.group(2).trim(), dstarStationMatcher.group().trim());
            }
            return CallsignSSID.create(dstarStationMatcher.group(1), dstarStationMatcher.group(2).trim(), "");
        }
        return CallsignSSID.emptyCall;
    }
    
    /**
     * Symbol pair for D74 stanzas: a backslash then K, with an empty comment.
     */
    private static final String[] D74Message = new String[] {"\\K",""};
    
    /**
     * Turns the pending NMEA fix into a packet from the stanza's station, or returns null for a
     * bad call, a bad checksum, an invalid fix or a repeat.
     */
    private ClientPacket processCallsignMessage(PositInfo readingGPS, Instant curtime, boolean isD74) {
        try
        {
            final CallsignSSID dcall = convertDSTARStation();
            if(!dcall.isValidCallSSID)
                return null;
            final String[] message;
            if(isD74) {
                message = D74Message;
            }
            else {
                message = getMessage();
                if(message == null)
                    return null;
            }
            // Example with dupeDelay 10: a last packet at t=100 and this stanza at t=105 give 95,
            // which is before 100, so nothing is emitted. lastPacket is rebuilt around the new fix
            // instead.
            if(lastPacket != null && (lastPacket.OrgCall.equals(dcall) && (curtime.minusSeconds(dupeDelay).isBefore(lastPacket.timeCreated)))) {
                lastPacket = parent.new ClientPacket(lastPacket.OrgCall, lastPacket.DestCall, 0, readingGPS,lastPacket.path.toArray(CallsignSSID.emptyCallArray));
                updateRcvdTotals(0, false, true);
                return null;
            }
            if(!readingGPS.GeoLocation.isValid())
                return null;
            readingGPS.symbol[0] = message[0].charAt(0);
            readingGPS.symbol[1] = message[0].charAt(1);
            if(!message[1].isEmpty()) {
                readingGPS.comment = message[1];
            }
            readingGPS.canMessage = false;
            // Only a course from 1 to 360 adds the direction/speed extension, using GeoLocation.M
            // rounded; an out-of-range course is stored as 0.
            if((readingGPS.direction <= 360) && (readingGPS.direction >= 0)) {
                if(readingGPS.direction > 0)
                    readingGPS.dataextension = new PositInfo.dirspdInfo(readingGPS.direction,(int)Math.round(readingGPS.GeoLocation.M));
            }
            else   // direction out of range
                readingGPS.direction = 0;
            lastPacket = parent.new ClientPacket(dcall, dprstocall, 0, readingGPS,dstarpath);
            updateRcvdTotals(0, false, true);
            return lastPacket;
        }
        catch(Exception pe) {
            classlogger.log(Level.FINE, "Regex Exception: " + lineCharBuf.toString(), pe);
            return null;
        }
    }
    
    /**
     * True only when the parsed info carries a position and isn't third-party; only such packets
     * go through duplicate suppression.
     */
    private boolean isDPRSPosit(ClientPacket retpack) {
        PacketInfo pi = retpack.getPacketInfo();
        return ((pi != null) && (pi.getPositInfo() != null) && !(pi instanceof ThirdPartyInfo));
    }
    
    private ClientPacket lastPacket = null;
    private final ClientPacket emptyPacket;
    
    @Override
    public ClientPacket GetPacket() {
        PositInfo readingGPS = null;
        // The idle timer starts from the last emitted packet; readingGPS is local, so each call
        // begins with no pending fix.
        Instant lastLine = (lastPacket == null) ? null : lastPacket.timeCreated;
        while(true) {
            try {
                byte[] linein;
                byte[] fulllinein;
                Instant curtime;
                byte[] prevlinein = null;
                while(true) {
                    linein = sis.readLine(false);
                    if(linein == null)
                        throw new EOFException();
                    // An empty line right after a full-buffer fragment stands for that fragment
                    // alone; otherwise empty lines are skipped.
                    if(linein.length == 0) {
                        if(prevlinein == null)
                            continue;
                        linein = prevlinein;
                        prevlinein = null;
                    }
                    else {
                        updateRcvdTotals(linein.length, false, false);
                        // A line that fills the buffer is kept as a fragment and the next line is
                        // read; a second full fragment replaces the first.
                        if(linein.length == maxBufSize) {
                            prevlinein = linein;
                            continue;
                        }
                    }
                    break;
                }
                updateRcvdTotals(0, true, false);
                curtime = Instant.now();
                // Example with dupeDelay 10: a last line at t=100 and now t=111 give 101, which is
                // after 100, so the pending fix and lastPacket are dropped.
                if((lastLine == null) || curtime.minusSeconds(dupeDelay).isAfter(lastLine)) {
                    readingGPS = null;
                    lastPacket = null;
                }
                lastLine = curtime;
                // Keeps the last 512 bytes of fragment plus tail. With a 30-byte tail, the
                // fragment shifts left by 30 and the tail fills its last 30 bytes.
                if(prevlinein != null) {
                    fulllinein = prevlinein;
                    System.arraycopy(fulllinein, linein.length, fulllinein, 0, maxBufSize - linein.length);
                    System.arraycopy(linein, 0, fulllinein, maxBufSize - linein.length, linein.length);
                }
                else
                    fulllinein = linein;
                lineCharBuf.clear();
                MiscTools.getASCIIChars(fulllinein,0,lineCharBuf.array(),0,fulllinein.length);
                lineCharBuf.limit(fulllinein.length);
		// The message branch runs only with a pending fix and a line of at least 29 bytes; the
		// comma test at length-21 is a cheap check before the regex.
		if((readingGPS == null) || (fulllinein.length < 29) || (fulllinein[fulllinein.length - 21] != ',') || !genMsgMatcher.region(lineCharBuf.limit() - 29, lineCharBuf.limit()).matches()) {
                    if(gpsaMatcher.reset().find()) {
                        lineCharBuf.position(gpsaMatcher.start());
                        // Each further match from index 1 moves the position forward, so the
                        // position ends at the last "$CRC" in the line.
                        while(gpsaMatcher.region(1,lineCharBuf.length()).find()) {
                            lineCharBuf.position(lineCharBuf.position() + gpsaMatcher.start());
                        }
                        ClientPacket cp = processGPSA(Arrays.copyOfRange(fulllinein,lineCharBuf.position(),fulllinein.length));
                        if(cp != null) {
                            // A non-null packet with an invalid originator means a suppressed or
                            // rejected GPS-A line; the pending fix is dropped.
                            if(cp.OrgCall.isValidCallSSID)
                                return cp;
                            else {
                                readingGPS = null;
                                continue;
                            }
                        }
                    }
                    // The search starts at the current position, which a failed GPS-A attempt may
                    // have moved.
                    if(gpsMatcher.reset().find()) {
                        lineCharBuf.position(lineCharBuf.position() + gpsMatcher.start());
                        if(lineCharBuf.length() < 8) continue;
                        PositInfo tinfo = PositInfo.calcGPS(lineCharBuf.toString(),true);
                        if(tinfo != null) {
                            // The first sentence starts the fix. Later ones overwrite latitude and
                            // longitude, but course/M only when non-zero and altitude only when
                            // not NaN, so a sentence lacking them keeps earlier values.
                            if(readingGPS == null) {
                                readingGPS = tinfo;
                                continue;
                            }
                            readingGPS.GeoLocation.setLat(tinfo.GeoLocation.getLat());
                            readingGPS.GeoLocation.setLong(tinfo.GeoLocation.getLong());
                            if(tinfo.direction != 0) {
                                readingGPS.GeoLocation.M = tinfo.GeoLocation.M;
                                readingGPS.direction = tinfo.direction;
                            }
                            if(!Double.isNaN(tinfo.GeoLocation.Z)) {
                                readingGPS.GeoLocation.Z = tinfo.GeoLocation.Z;
                            }
                        }
                    }
                }
                else {   // parsing message
                    // From here on, region indices count from the start of the 29-character
                    // stanza; 9 to 29 is the message part.
                    lineCharBuf.position(lineCharBuf.limit() - 29);
                    if(msgLineMatcher.region(9, 29).matches()) {
                        ClientPacket tpack = processCallsignMessage(readingGPS,curtime,false);
                        if(tpack != null) return tpack;
                    }
                    else {  // not a message stanza
                        if(parseD74 && D74Matcher.region(9, 29).matches()) {
                            ClientPacket tpack = processCallsignMessage(readingGPS,curtime,true);
                            if(tpack != null) return tpack;
                        }                        
                    }
                    // A stanza consumes the pending fix whether or not it produced a packet.
                    readingGPS = null;
                }
            }
            catch(IndexOutOfBoundsException se) {
                classlogger.log(Level.FINE, "Regex exception: " + lineCharBuf.toString(), se);
            }
            catch(Exception e) {
                classlogger.log(Level.WARNING, "Read Error", e);
                return null;
            }
        }
    }
    
    /**
     * Checks a GPS-A line whose copy starts at "$CRC" and parses it. It returns null on a CRC or
     * parse failure, emptyPacket for a bad originator or a suppressed repeat, and otherwise the
     * packet.
     */
    private ClientPacket processGPSA(byte[] fulllinein) {
        try {
            final int rcvdcrc = getCRC(lineCharBuf.subSequence(4, 8).toString());
            if(rcvdcrc == -1)
                return null;
            final CCITTCRC getcrc = dstarcrc.get();
            getcrc.reset();
            getcrc.update(fulllinein, 9, fulllinein.length - 9);
            // 0x0d is added to the CRC input to match the CR that SendPacket includes.
            getcrc.update(0x0d);
            if((int)getcrc.getValue() != rcvdcrc)
                return null;
            ClientPacket retpack = parent.parseTNC2Header(fulllinein, 9);
            if(retpack == null)
                return null;
            updateRcvdTotals(0, false, true);
            // An 8-character call without a separate SSID is split: its first 7 characters become
            // the call and the 8th the SSID.
            if((retpack.OrgCall.callsign.length() == 8) && retpack.OrgCall.callsign.equals(retpack.OrgCall.callSSID)) {
                retpack = retpack.changeOrgCall(CallsignSSID.create(retpack.OrgCall.callsign.substring(0,7), retpack.OrgCall.callSSID.substring(7), retpack.OrgCall.callSSID));
            }
            if(!retpack.OrgCall.isValidCallSSID)
                return emptyPacket;
            retpack.parseAPRS();
            if(!isDPRSPosit(retpack))
                return retpack;
            // Example with dupeDelay 10: the same originator at t=105 after t=100 is suppressed,
            // while at t=112 (102 is not before 100) it passes. Either way lastPacket moves
            // forward, so the window slides.
            if((lastPacket == null) || (!retpack.OrgCall.equals(lastPacket.OrgCall)) || (!retpack.timeCreated.minusSeconds(dupeDelay).isBefore(lastPacket.timeCreated))) {
                lastPacket = retpack;
                return retpack;
            }
            lastPacket = retpack;
            return emptyPacket;
        }
        catch(Exception pe) {
            classlogger.log(Level.INFO, "Error parsing: " + lineCharBuf.toString(), pe);
            return null;
        }
    }
    
    private static final byte[] hexchars = new byte[] {0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x41,0x42,0x43,0x44,0x45,0x46};
    /**
     * Writes the low 16 bits of crc as four hexchars entries, lowest nibble last; for 0x1A2B,
     * hexchars[0xB] goes to startpos+3 and hexchars[0x1] to startpos.
     */
    private static void getCRCChars(byte[] buffer, int startpos, long crc) {
        int tcrc = (int)crc;
        for(int i = startpos + 3; i >= startpos; i--) {
            buffer[i] = hexchars[tcrc & 0xf];
            tcrc = tcrc >>> 4;
        }
    }
    
    /**
     * Returns -1 instead of throwing when the text isn't hex.
     */
    private static int getCRC(String hex) {
         try
         {
             return Integer.parseUnsignedInt(hex,16);
         }
         catch(NumberFormatException e) {
             return -1;
         }
    }
    
    /**
     * The first character picks an offset added to the second character and chooses the table.
     * Example: "BE " gives 'E' (69) - 33 = '$' with overlay '/', so the result is "/$".
     */
    private static String getSymbol(String symbolCode) {
        final int offset;
        switch(symbolCode.charAt(0)) {
            case 'A': case 'P':
                offset = 0;
                break;
            case 'D': case 'H':
                offset = 8;
                break;
            case 'L': case 'S':
                offset = 32;
                break;
            case 'J': case 'Q':
                offset = 74;
                break;
            case 'B': case 'O':
                offset = -33;
                break;
            case 'M': case 'N':
                offset = -24;
                break;
            default:
                offset = -1;
                break;
        }
        final boolean altIcons;
        // For these codes, the third character becomes the overlay, or a backslash when it is a
        // space.
        switch(symbolCode.charAt(0)) {
            case 'A': case 'D': case 'N': case 'O': case 'Q': case 'S':
                altIcons = true;
                break;
            default:
                altIcons = false;
                break;
        }
        final char symbol = (char) (symbolCode.charAt(1) + offset);
        final char overlay;
        if(altIcons) {
            if(symbolCode.charAt(2) == 0x20)
                overlay = '\\';
            else
                overlay = symbolCode.charAt(2);
        }
        else
            overlay = '/';
        return String.valueOf(new char[] {overlay, symbol});
    }
    
    /**
     * Returns {symbol, trimmed text} only when the two hex digits equal the XOR checksum of group
     * 1; both offsets count from the buffer position.
     */
    private String[] getMessage() {
        try
        {
            if(Integer.parseUnsignedInt(msgLineMatcher.group(4),16) != XORChecksum.getValue(lineCharBuf.subSequence(msgLineMatcher.start(1),msgLineMatcher.end(1))))
                return null;
            return new String[] { getSymbol(msgLineMatcher.group(2)), msgLineMatcher.group(3).trim() };
        }
        catch(NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected APRSIGate.PacketIntf getPacketInterface(final APRSIGate newparent) {
        // Builds a working instance when PacketInterface is "DPRS" in any case, or when loadHelper
        // accepts the value; otherwise returns null.
        if("DPRS".equalsIgnoreCase(newparent.portProps.getProperty("PacketInterface")) || loadHelper(newparent.portProps.getProperty("PacketInterface")))
            return new DPRSIntf(newparent);
        else
            return null;
    }
}
