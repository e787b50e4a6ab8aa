/*
 * Builds the encrypted thumbnail-upload-begin request. The 12-byte body of session id, file id and
 * buffer size is encrypted, then framed with the size, the thumb-upload-begin code and three zero
 * ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class EncThumbUploadBeginReq {
    public static ByteBuf create(int session_id, int file_id, int buf_size, SecretKeySpec secretKeySpec, IvParameterSpec iv) {


        // Capacity equals the three ints, so array() yields exactly the body.
        ByteBuf byteBuf = Unpooled.buffer(4+4+4);
        byteBuf.writeInt(session_id);
        byteBuf.writeInt(file_id);
        byteBuf.writeInt(buf_size);

        byte[] encryptedBuf = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, byteBuf.array());

        // Example: a 16-byte cipher result gives packetSize 32 and a 36-byte buffer.
        int packetSize = 16 + encryptedBuf.length;

        byteBuf = Unpooled.directBuffer(4 + packetSize);

        byteBuf.writeInt(packetSize);
        byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_THUMB_UPLOAD_BEGIN.code);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);

        byteBuf.writeBytes(encryptedBuf);

        return byteBuf;
    }
}
