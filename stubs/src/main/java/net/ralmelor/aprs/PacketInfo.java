// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What an APRS information field holds; toString() writes it back as that field. */
public abstract class PacketInfo {
	private static final Pattern itemPat = Pattern.compile("\\)([^!_]{3,9})[!_]");
	public ObjectInfo getObjectItemInfo() { return null; }
	public PositInfo getPositInfo() { return null; }

	/** Positions, messages, objects, items and third-party packets; null for other kinds. */
	static PacketInfo parse(String info) {
		switch(info.charAt(0)) {
			case '!': case '=': return PositInfo.parse(info, 1);
			case '/': case '@': return PositInfo.parse(info, 8);
			case ':': return new MessageInfo(info);
			case ';': return new ObjectInfo(info.substring(1, 10).trim());
			case ')': final Matcher m = itemPat.matcher(info); return m.lookingAt() ? new ObjectInfo(m.group(1)) : null;
			case '}': return new ThirdPartyInfo(new APRSPacket(info.substring(1)));
			default: return null;
		}
	}
}
