/**
 * Registers APRSIGate as an InternalClientRcv service, and KISSTNCIntf and DPRSIntf as PacketIntf
 * services, which this module also loads through ServiceLoader.
 */
module net.ralmelor.aprsigate {
    requires java.logging;
    requires transitive javaprssrvr.core;
	exports net.ralmelor.aprsigate;
	uses net.ralmelor.aprsigate.APRSIGate.PacketIntf;
    provides net.ralmelor.aprssrvr.InternalClientRcv with net.ralmelor.aprsigate.APRSIGate;
    provides net.ralmelor.aprsigate.APRSIGate.PacketIntf with net.ralmelor.aprsigate.KISSTNCIntf, net.ralmelor.aprsigate.DPRSIntf;
}
