// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** A station capabilities field, "<NAME,KEY=value,...". A null value writes the key alone; values are read when written. */
public final class CapabilitiesInfo extends PacketInfo {
	public final Map<String, Object> capabilities = new LinkedHashMap<>();
	@Override public String toString() { return capabilities.entrySet().stream().map(e -> e.getValue() == null ? e.getKey() : e.getKey() + '=' + e.getValue()).collect(Collectors.joining(",", "<", "")); }
}
