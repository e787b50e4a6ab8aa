/*
 * Builds the encrypted session-open request. Message state id, file session and session option
 * form a 12-byte plaintext, which ChatCipherUtil encrypts. The ciphertext follows a length, the
 * packet code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileMsgSessionOpenReq extends FilePacketBase implements Serializable {

    public static ByteBuf create(int accountMsgStateId, int fileSession, int sessionOption, SecretKeySpec secretKeySpec, IvParameterSpec iv)
    {
        // The capacity of three ints matches what is written, so array() returns exactly these 12
        // bytes.
        ByteBuf buf = Unpooled.buffer(Integer.BYTES * 3);
        buf.writeInt(accountMsgStateId);
        buf.writeInt(fileSession);
        buf.writeInt(sessionOption);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        // The length counts the ciphertext plus the code and three zero ints (16 bytes) that
        // follow the length field.
        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_MSG_FILE_SESSION_OPEN.code);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;

    }


}
