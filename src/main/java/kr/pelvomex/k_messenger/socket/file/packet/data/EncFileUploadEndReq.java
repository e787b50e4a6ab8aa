/*
 * Builds the encrypted upload-end request. Its body is only the session id, encrypted and framed
 * with the size, the upload-end code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class EncFileUploadEndReq {
	public static ByteBuf create(int session_id, SecretKeySpec secretKeySpec, IvParameterSpec iv) {


		// The 4-byte capacity makes array() return exactly the session id.
		ByteBuf byteBuf = Unpooled.buffer(4);
		byteBuf.writeInt(session_id);
		byte[] encryptedBuf = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, byteBuf.array());

        // Example: a 16-byte cipher result gives packetSize 32 and a 36-byte frame.
        int packetSize = 16 + encryptedBuf.length;

        byteBuf = Unpooled.directBuffer(4 + packetSize);

		byteBuf.writeInt(packetSize);
		byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_FILE_UPLOAD_END.code);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);

		byteBuf.writeBytes(encryptedBuf);

        return byteBuf;
	}
}
