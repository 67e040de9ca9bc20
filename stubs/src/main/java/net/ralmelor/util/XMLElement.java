// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An XML element with attributes, text and children; toString() renders it. */
public final class XMLElement {
	private final String name, text;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<XMLElement> children = new ArrayList<>();
	private XMLElement(String name, String text) { this.name = name; this.text = text; }
	public static XMLElement createElement(String name) { return new XMLElement(name, null); }
	/** A null text gives an element without text. */
	public static XMLElement createElement(String name, String text) { return new XMLElement(name, text); }
	public void setAttribute(String attribute, Object value) { attributes.put(attribute, String.valueOf(value)); }
	public void appendChild(XMLElement child) { children.add(child); }
	@Override public String toString() {
		final StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
		if(text == null && children.isEmpty()) return sb.append("/>").toString();
		sb.append('>').append(text == null ? "" : escape(text));
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}
	private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
