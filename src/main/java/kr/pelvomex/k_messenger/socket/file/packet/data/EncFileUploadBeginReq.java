/*
 * Builds the encrypted upload-begin request. The 13-byte body holds the session id, the first
 * buffer offset, a one-byte overwrite flag and the buffer size. It is encrypted with the given AES
 * key and IV, then put behind the 4-byte size and a 16-byte header carrying the upload-begin code
 * and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class EncFileUploadBeginReq extends FilePacketBase implements Serializable {

    /*
     * struct NET_ENC_FILE_UPLOAD_BEGIN
{
	// HEADER(16)
	
	int		session_id;
	int		first_buf_off;
	char	overwrite_if_file_exist;
	int		buf_size;
};
    */

    public static ByteBuf create(int session_id, int first_buf_off, boolean overwrite_if_file_exist, int buf_size, SecretKeySpec secretKeySpec, IvParameterSpec iv) {

        // 4 + 4 + 1 + 4 = 13 bytes; the layout is packed, so buf_size sits at offset 9 with no
        // padding.
        ByteBuf byteBuf = Unpooled.buffer(4 + 4 + 1 + 4);
        byteBuf.writeInt(session_id);
        byteBuf.writeInt(first_buf_off);
        // writeBoolean writes a single byte, 1 for true and 0 for false, matching the one-byte
        // flag field.
        byteBuf.writeBoolean(overwrite_if_file_exist);
        byteBuf.writeInt(buf_size);

        byte[] encryptedBuf = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, byteBuf.array());

        int packetSize = 16 + encryptedBuf.length;

        byteBuf = Unpooled.directBuffer(4 + packetSize);

        byteBuf.writeInt(packetSize);
        byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_FILE_UPLOAD_BEGIN.code);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);
        byteBuf.writeInt(0);

        byteBuf.writeBytes(encryptedBuf);

        return byteBuf;
    }
}
