/*
 * Builds an encrypted upload chunk. The body is the session id, the chunk's offset, its size and
 * the chunk bytes. It is encrypted with the given key and IV, then framed with the size, the
 * uploading code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class EncFileUploadingReq {
    public static ByteBuf create(int session_id, int one_buf_off, int one_buf_size, byte[] one_buf, SecretKeySpec secretKeySpec, IvParameterSpec iv) {


        // Capacity is sized from one_buf_size, and array() passes the whole backing array to the
        // cipher, so one_buf_size is expected to equal one_buf.length. Example: a 1000-byte chunk
        // gives 12 + 1000 = 1012 plain bytes.
        ByteBuf byteBuf = Unpooled.buffer(4 + 4 + 4 + one_buf_size);
        byteBuf.writeInt(session_id);
        byteBuf.writeInt(one_buf_off);
        byteBuf.writeInt(one_buf_size);
        byteBuf.writeBytes(one_buf);
        byte[] encryptedBuf = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, byteBuf.array());

        int packetSize = 16 + encryptedBuf.length;

        byteBuf = Unpooled.directBuffer(4 + packetSize);

        byteBuf.writeInt(packetSize);
        byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_FILE_UPLOADING.code);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);

        byteBuf.writeBytes(encryptedBuf);

        return byteBuf;
    }
}
