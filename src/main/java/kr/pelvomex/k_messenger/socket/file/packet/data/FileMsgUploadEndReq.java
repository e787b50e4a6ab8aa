/*
 * Builds the encrypted upload-end request. Session id, message state id and content type form a
 * 12-byte plaintext, which ChatCipherUtil encrypts. The ciphertext follows a plain length, the
 * packet code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileMsgUploadEndReq extends FilePacketBase implements Serializable {

    public static ByteBuf create(int fileSessionId, int accountMsgStateId, int contentType, SecretKeySpec secretKeySpec, IvParameterSpec iv)
    {


        // The capacity equals the three ints written, so array() holds only these 12 bytes.
        ByteBuf buf = Unpooled.buffer(Integer.BYTES * 3);
        buf.writeInt(fileSessionId);
        buf.writeInt(accountMsgStateId);
        buf.writeInt(contentType);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        // The length counts the 16 header bytes after the length field plus the ciphertext; the
        // capacity adds 4 for the length field.
        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_MSG_FILE_UPLOAD_END.code);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;

    }


}
