// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * A port's settings, with case-insensitive keys. A list setting holds its entries separated by
 * ';', so that an entry may itself hold commas.
 */
public final class ciPropMap extends TreeMap<String, String> {
	private static final long serialVersionUID = 1L;
	public ciPropMap() { super(String.CASE_INSENSITIVE_ORDER); }

	/** The defaults resource beside the class: its simple name in lower case, ".properties". */
	public static String defaultResourcePropertiesName(Class<?> c) { return c.getSimpleName().toLowerCase(Locale.ROOT) + ".properties"; }
	/** Adds the resource's settings for the keys this map does not hold yet. */
	public void loadDefaultsFromResource(InputStream is) throws IOException {
		if(is == null) throw new FileNotFoundException("No defaults resource");
		final Properties defaults = new Properties();
		defaults.load(is);
		defaults.forEach((k, v) -> putIfAbsent(k.toString(), v.toString().trim()));
	}
	public String getProperty(String key) { return get(key); }
	/** The setting read as the default's type (String, Boolean, Long or Integer); the default when it is absent. */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String key, T def) {
		final String v = get(key);
		if(v == null) return def;
		if(def instanceof Boolean) return (T)Boolean.valueOf(v.trim());
		if(def instanceof Long) return (T)Long.valueOf(v.trim());
		if(def instanceof Integer) return (T)Integer.valueOf(v.trim());
		return (T)v;
	}
	public boolean getBooleanProperty(String key) { return getProperty(key, Boolean.FALSE); }
	public int getIntegerProperty(String key) { return Integer.parseInt(get(key).trim()); }
	public void setProperty(String key, boolean value) { put(key, String.valueOf(value)); }
	/** A list setting's entries, trimmed; the default when it is absent. */
	public String[] getProperties(String key, String[] def) {
		final String v = get(key);
		return v == null ? def : Arrays.stream(v.split(";")).map(String::trim).toArray(String[]::new);
	}
	/** A list setting's entries, trimmed, without empty ones. */
	public Stream<String> getPropertiesStream(String key) { return Arrays.stream(getProperties(key, new String[0])).filter(MiscTools::notEmpty); }
}
