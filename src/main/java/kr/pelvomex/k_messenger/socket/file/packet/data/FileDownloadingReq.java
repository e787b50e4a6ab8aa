/*
 * Builds the encrypted download-chunk request. The session id goes into a 4-byte heap buffer and
 * is encrypted with ChatCipherUtil. The ciphertext is placed after a plain header of a length, the
 * packet code and three zero ints, and the length counts every byte after itself.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileDownloadingReq extends FilePacketBase implements Serializable {

    public static ByteBuf create(int fileSessionId, SecretKeySpec secretKeySpec, IvParameterSpec iv) {

        // The capacity matches the one int written, so array() returns exactly those 4 bytes as
        // the plaintext.
        ByteBuf buf = Unpooled.buffer(Integer.BYTES);
        buf.writeInt(fileSessionId);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        // The 16 covers the code and the three zero ints after the length field; a 16-byte
        // ciphertext gives 32 here and a 36-byte buffer.
        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_FILE_DOWNLOADING.code);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;
    }
}
