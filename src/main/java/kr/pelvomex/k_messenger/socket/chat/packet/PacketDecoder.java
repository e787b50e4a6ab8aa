package kr.pelvomex.k_messenger.socket.chat.packet;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Frame decoder of the chat and file sockets. Each packet is a big-endian int length followed by
 * that many bytes (the 16-byte header and the body). The length field is taken off and one frame
 * of exactly those bytes is handed on, with capacity equal to the length, as the handlers read it
 * by absolute index. Not sharable: one instance per channel.
 */
public class PacketDecoder extends LengthFieldBasedFrameDecoder {

    public PacketDecoder() {
        super(Integer.MAX_VALUE, 0, 4, 0, 4);
    }
}
