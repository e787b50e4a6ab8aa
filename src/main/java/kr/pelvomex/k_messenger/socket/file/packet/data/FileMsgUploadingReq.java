/*
 * Builds an encrypted upload chunk. A 16-byte plaintext header of session id, message state id,
 * currencyId and chunk length is followed by the chunk bytes, and the whole is encrypted. The
 * ciphertext is framed behind a length, the packet code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileMsgUploadingReq extends FilePacketBase implements Serializable {

    public static ByteBuf create(int fileSessionId, int accountMsgStateId, int currencyId, byte[] chunkData, SecretKeySpec secretKeySpec, IvParameterSpec iv)
    {
        // The capacity is 16 plus the chunk length, so array() holds exactly the plaintext; a
        // 1000-byte chunk gives 1016 bytes.
        ByteBuf buf = Unpooled.buffer(Integer.BYTES * 4 + chunkData.length);
        buf.writeInt(fileSessionId);
        buf.writeInt(accountMsgStateId);
        buf.writeInt(currencyId);
        // Writes the chunk length before the data; an empty chunk writes 0 here and leaves a
        // 16-byte plaintext.
        buf.writeInt(chunkData.length);
        buf.writeBytes(chunkData);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        // The 16 covers the code and the three zero ints after the length field.
        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_MSG_FILE_UPLOADING.code);

        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;
    }
}
