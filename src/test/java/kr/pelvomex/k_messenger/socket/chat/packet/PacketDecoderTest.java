/*
 * Feeds byte chunks into a PacketDecoder on a Netty EmbeddedChannel and checks the frames it
 * passes on. A frame comes out only once a whole packet has arrived, and one frame comes out for
 * each packet when several arrive in a single read. packet() builds the input, whose header starts
 * with a length int. assertFrame() reads each frame back through ChatPacketHelper and then
 * releases it.
 */
package kr.pelvomex.k_messenger.socket.chat.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

public class PacketDecoderTest {

    /** A packet as a server writes it: length, protocol, result, two zero ints, body. */
    private static ByteBuf packet(int protocol, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length written is 16 plus the body. It covers the four ints after it and the body,
        // but not the length int itself. For the 10-byte body of the first test that is 26, making
        // 30 bytes in all.
        return Unpooled.buffer().writeInt(16 + bytes.length).writeInt(protocol).writeInt(0)
                .writeInt(0).writeInt(0).writeBytes(bytes);
    }

    /** A frame as the handlers read it: protocol at 0, result at 4, body from 16 to capacity. */
    private static void assertFrame(ByteBuf frame, int protocol, String body) throws Exception {
        // body.length() counts chars. It equals the UTF-8 byte count only for the ASCII bodies
        // used here.
        assertEquals(16 + body.length(), frame.capacity());
        assertEquals(protocol, ChatPacketHelper.getProtocol(frame));
        assertEquals(0, ChatPacketHelper.getResultCode(frame));
        assertArrayEquals(body.getBytes(StandardCharsets.UTF_8), ChatPacketHelper.getBodyDataToByteArray(frame));
        // The frame reaches the test through readInbound and nothing else frees it, so it is
        // released here.
        frame.release();
    }

    @Test
    public void packetSplitOverReadsIsHandedOnOnceComplete() throws Exception {
        EmbeddedChannel channel = new EmbeddedChannel(new PacketDecoder());
        ByteBuf whole = packet(ChatPacket._NET_TALK, "{\"room\":7}");

        // The 30-byte packet arrives as 3, 12 and 15 bytes. The first chunk is shorter than the
        // 4-byte length int and the first two together end inside the 20-byte header, so neither
        // may yield a frame.
        channel.writeInbound(whole.readRetainedSlice(3));
        assertNull(channel.readInbound());
        channel.writeInbound(whole.readRetainedSlice(12));
        assertNull(channel.readInbound());
        channel.writeInbound(whole.readRetainedSlice(whole.readableBytes()));
        // Each retained slice holds its own reference, so this drops only the reference that
        // packet() created.
        whole.release();

        assertFrame(channel.readInbound(), ChatPacket._NET_TALK, "{\"room\":7}");
        assertNull(channel.readInbound());
    }

    @Test
    public void packetsJoinedInOneReadAreHandedOnOneByOne() throws Exception {
        EmbeddedChannel channel = new EmbeddedChannel(new PacketDecoder());
        ByteBuf joined = Unpooled.wrappedBuffer(packet(ChatPacket._NET_ROOMLIST, "{\"lists\":[]}"),
                packet(ChatPacket._NET_HEARTBEAT, ""), packet(ChatPacket._NET_ROOMLEAVE, "x"));

        // One read carries all three packets: 32, 20 and 21 bytes, 73 in all.
        channel.writeInbound(joined);

        assertFrame(channel.readInbound(), ChatPacket._NET_ROOMLIST, "{\"lists\":[]}");
        // The heartbeat with an empty body still yields a frame made of the 16 header bytes alone.
        ByteBuf headerOnly = channel.readInbound();
        assertEquals(16, headerOnly.capacity());
        assertEquals(ChatPacket._NET_HEARTBEAT, ChatPacketHelper.getProtocol(headerOnly));
        headerOnly.release();
        assertFrame(channel.readInbound(), ChatPacket._NET_ROOMLEAVE, "x");
        // Nothing is left over once all 73 bytes are consumed.
        assertNull(channel.readInbound());
    }
}
