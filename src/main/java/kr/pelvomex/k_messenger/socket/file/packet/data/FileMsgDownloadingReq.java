/*
 * Builds the encrypted request for the next chunk of a message-file download. The plaintext is 12
 * bytes: session id, message state id and read offset. The ciphertext is framed behind a plain
 * length, the packet code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileMsgDownloadingReq extends FilePacketBase implements Serializable {

    public static ByteBuf create(int fileSessionId, int accountMsgStateId, int readOffset, SecretKeySpec secretKeySpec, IvParameterSpec iv)
    {
        // The capacity equals 12 bytes, so array() returns only the three ints as plaintext.
        ByteBuf buf = Unpooled.buffer(Integer.BYTES * 3);
        buf.writeInt(fileSessionId);
        buf.writeInt(accountMsgStateId);
        buf.writeInt(readOffset);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        // For example, a 16-byte ciphertext gives a length of 32 and a 36-byte buffer.
        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_MSG_FILE_DOWNLOADING.code);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;
    }

}
