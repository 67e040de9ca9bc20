// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.aprs;

/** A '}' third-party field and the packet it carries. */
public final class ThirdPartyInfo extends PacketInfo {
	public final APRSPacket packet;
	ThirdPartyInfo(APRSPacket packet) { this.packet = packet; }
	@Override public PositInfo getPositInfo() { return packet.getPacketInfo() == null ? null : packet.getPacketInfo().getPositInfo(); }
}
