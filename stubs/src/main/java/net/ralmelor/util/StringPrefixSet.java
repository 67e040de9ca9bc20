// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/** A set of prefixes; contains(text) tells whether one of them starts the text. */
public final class StringPrefixSet {
	private final Set<String> prefixes = new TreeSet<>();
	public boolean add(String prefix) { return prefixes.add(prefix); }
	public boolean isEmpty() { return prefixes.isEmpty(); }
	public Stream<String> stream() { return prefixes.stream(); }
	public boolean contains(String text) { return prefixes.stream().anyMatch(text::startsWith); }
}
