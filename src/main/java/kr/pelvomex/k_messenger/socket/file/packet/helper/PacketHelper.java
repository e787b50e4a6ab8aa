/*
 * Reads big-endian ints at fixed absolute offsets of a Netty buffer, leaving its reader index
 * unchanged.
 */
package kr.pelvomex.k_messenger.socket.file.packet.helper;

import io.netty.buffer.ByteBuf;

public class PacketHelper {
    public static int getPacketSize(final ByteBuf bb) { return bb.getInt(0);}
    public static int getSvcCode(final ByteBuf bb) { return bb.getInt(0);}
    public static int getRetCode(final ByteBuf bb) { return bb.getInt(4);}
}
