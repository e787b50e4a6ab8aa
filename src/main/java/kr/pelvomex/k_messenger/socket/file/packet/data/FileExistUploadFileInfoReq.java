/*
 * Builds the encrypted request about an existing upload. The session id and account client id are
 * packed as 8 plaintext bytes and encrypted with ChatCipherUtil. The ciphertext is framed behind a
 * length, the packet code and three zero ints in a direct buffer.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileExistUploadFileInfoReq extends FilePacketBase implements Serializable {


    public static ByteBuf create(int fileSessionId, int accountClientId, SecretKeySpec secretKeySpec, IvParameterSpec iv) {

        // The capacity matches the two ints written, so array() returns just those 8 bytes as the
        // plaintext.
        ByteBuf buf = Unpooled.buffer(Integer.BYTES * 2);
        buf.writeInt(fileSessionId);
        buf.writeInt(accountClientId);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        // The length counts the 16 header bytes after itself plus the ciphertext; the buffer
        // capacity adds 4 for the length field itself.
        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_EXIST_UPLOADFILE_INFO.code);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;
    }
}
