// Stand-in for the host server's core, written from this project's calls.
module javaprssrvr.core {
	requires java.logging;
	exports net.ralmelor.aprs;
	exports net.ralmelor.aprssrvr;
	exports net.ralmelor.util;
	exports net.ralmelor.serintf;
	uses net.ralmelor.aprssrvr.InternalClientRcv;
}
