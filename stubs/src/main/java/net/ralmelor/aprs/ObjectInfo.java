// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprs;

/** An object (';') or item (')'), known here by its name. */
public final class ObjectInfo extends PacketInfo {
	public final String objectName;
	ObjectInfo(String objectName) { this.objectName = objectName; }
	@Override public ObjectInfo getObjectItemInfo() { return this; }
}
