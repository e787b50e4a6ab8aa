/*
 * Builds the encrypted session-create request. Its plaintext is the uniqueKey bytes unchanged, and
 * the ciphertext is framed behind a plain length, the packet code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileMsgSessionCreateReq extends FilePacketBase implements Serializable {
    public static ByteBuf create(byte[] uniqueKey, SecretKeySpec secretKeySpec, IvParameterSpec iv)
    {
        // A capacity equal to the key length keeps array() to exactly the key bytes; an empty key
        // gives an empty plaintext.
        ByteBuf buf = Unpooled.buffer(uniqueKey.length);

        buf.writeBytes(uniqueKey);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_MSG_FILE_SESSION_CREATE.code);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;

    }
}
