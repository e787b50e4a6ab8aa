/*
 * Builds the encrypted request that starts a message-file download. Session id, message state id,
 * offset and chunk size form a 16-byte plaintext, which ChatCipherUtil encrypts. The ciphertext
 * follows a plain header of a length, the packet code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileMsgDownloadBeginReq extends FilePacketBase implements Serializable {

    public static ByteBuf create(int fileSessionId, int accountMsgStateId, int offset, int fileChunkSize,  SecretKeySpec secretKeySpec, IvParameterSpec iv)
    {
        // Four ints fill the 16-byte capacity exactly, so array() yields only these fields, in
        // write order.
        ByteBuf buf = Unpooled.buffer(Integer.BYTES * 4);
        buf.writeInt(fileSessionId);
        buf.writeInt(accountMsgStateId);
        buf.writeInt(offset);
        buf.writeInt(fileChunkSize);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        // Adds the 16 bytes of code and zero ints that follow the length field; a 32-byte
        // ciphertext gives 48 and a 52-byte buffer.
        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_MSG_FILE_DOWNLOAD_BEGIN.code);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;
    }
}
