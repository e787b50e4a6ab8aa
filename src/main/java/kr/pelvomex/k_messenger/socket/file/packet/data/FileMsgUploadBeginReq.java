/*
 * Builds the encrypted upload-begin request from a 24-byte plaintext of four ints and one long.
 * The ciphertext is framed behind a length, the packet code and three zero ints in a direct
 * buffer.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileMsgUploadBeginReq extends FilePacketBase implements Serializable {



    public static ByteBuf create(int fileSessionId, int accountMsgStateId, int readOffset, long readSize, int contentType, SecretKeySpec secretKeySpec, IvParameterSpec iv)
    {
        // The write order differs from the parameter order: contentType sits at bytes 12 to 15,
        // before readSize at 16 to 23.
        ByteBuf buf = Unpooled.buffer(Integer.BYTES * 4 + Long.BYTES);
        buf.writeInt(fileSessionId);
        buf.writeInt(accountMsgStateId);
        buf.writeInt(readOffset);
        buf.writeInt(contentType);
        buf.writeLong(readSize);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        // A 32-byte ciphertext gives a length of 48 and a 52-byte buffer.
        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_MSG_FILE_UPLOAD_BEGIN.code);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;

    }
}
