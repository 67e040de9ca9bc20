// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** A set whose entries expire a fixed span after they were last added. Not thread-safe. */
public final class TimedSet<E> extends AbstractSet<E> {
	private final Map<E, Long> added = new LinkedHashMap<>();
	private final long spanNanos;
	public TimedSet(long span, TimeUnit unit) { spanNanos = unit.toNanos(span); }
	private void expire() { final long now = System.nanoTime(); added.values().removeIf(t -> now - t > spanNanos); }
	@Override public boolean add(E e) { expire(); return added.put(e, System.nanoTime()) == null; }
	@Override public boolean contains(Object o) { expire(); return added.containsKey(o); }
	@Override public boolean remove(Object o) { expire(); return added.remove(o) != null; }
	@Override public Iterator<E> iterator() { expire(); return added.keySet().iterator(); }
	@Override public int size() { expire(); return added.size(); }
}
