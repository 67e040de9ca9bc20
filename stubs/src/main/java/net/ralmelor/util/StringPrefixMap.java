// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

import java.util.Map;
import java.util.TreeMap;

/** A map keyed by prefixes. */
public final class StringPrefixMap<V> extends TreeMap<String, V> {
	private static final long serialVersionUID = 1L;
	/** The value of the longest key that starts the text, or null. */
	public V getIfPrefixExists(String text) {
		for(Map.Entry<String, V> e = floorEntry(text); e != null; e = lowerEntry(e.getKey())) if(text.startsWith(e.getKey())) return e.getValue();
		return null;
	}
}
