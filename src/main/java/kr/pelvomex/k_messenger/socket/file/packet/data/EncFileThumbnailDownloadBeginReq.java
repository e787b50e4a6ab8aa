/*
 * Builds the thumbnail-download-begin request from three ints: session id, thumbnail index and
 * size. One overload encrypts the 12-byte body with the supplied AES key and IV; the other appends
 * it unencrypted. Both put a 4-byte size and a 16-byte header with the same code and three zero
 * ints in front.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class EncFileThumbnailDownloadBeginReq {
    public static ByteBuf create(int session_id, int thumbIndex, int size, SecretKeySpec secretKeySpec, IvParameterSpec iv) {


        // 12 bytes matches the three ints exactly, so array() passes no trailing bytes to the
        // cipher.
        ByteBuf byteBuf = Unpooled.buffer(12);
        byteBuf.writeInt(session_id);
        byteBuf.writeInt(thumbIndex);
        byteBuf.writeInt(size);

        byte[] encryptedBuf = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, byteBuf.array());

        // Example: a 16-byte cipher result gives packetSize 32 and a 36-byte direct buffer.
        int packetSize = 16 + encryptedBuf.length;

        byteBuf = Unpooled.directBuffer(4 + packetSize);

        byteBuf.writeInt(packetSize);
        byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_THUMBNAIL_DOWNLOAD_BEGIN.code);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);

        byteBuf.writeBytes(encryptedBuf);

        return byteBuf;
    }

    /**
     * Unencrypted form: packetSize is 16 + 12 = 28, in a 32-byte buffer.
     */
    public static ByteBuf create(int session_id, int thumbIndex, int size) {
        int packetSize = 16 + 4 + 4 + 4;
        ByteBuf byteBuf = Unpooled.directBuffer(4 + packetSize);

        byteBuf.writeInt(packetSize);
        byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_THUMBNAIL_DOWNLOAD_BEGIN.code);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);

        byteBuf.writeInt(session_id);
        byteBuf.writeInt(thumbIndex);
        byteBuf.writeInt(size);

        return byteBuf;
    }
}
