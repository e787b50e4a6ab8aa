/*
 * Builds the downloading request, whose body is only the session id, in an encrypted and an
 * unencrypted form. Both are framed with a 4-byte size, then a 16-byte header carrying the
 * downloading code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class EncFileDownloadingReq {
	/*
	// HEADER(16)
	
	int				session_id;
	 */
	public static ByteBuf create(int session_id, SecretKeySpec secretKeySpec, IvParameterSpec iv) {

		
		// The 4-byte capacity makes array() yield exactly the session id for encryption.
		ByteBuf byteBuf = Unpooled.buffer(4);
		byteBuf.writeInt(session_id);
		byte[] encryptedBuf = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, byteBuf.array());

        // Example: a 16-byte cipher result gives packetSize 32 and a 36-byte frame.
        int packetSize = 16 + encryptedBuf.length;

        byteBuf = Unpooled.directBuffer(4 + packetSize);

		byteBuf.writeInt(packetSize);
		byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_FILE_DOWNLOADING.code);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);

		byteBuf.writeBytes(encryptedBuf);

		return byteBuf;
	}
	
	/**
	 * Unencrypted form: packetSize is 16 + 4 = 20, in a 24-byte buffer.
	 */
	public static ByteBuf create(int session_id) {
		int packetSize = 16 + 4;
		ByteBuf byteBuf = Unpooled.directBuffer(4 + packetSize);

		byteBuf.writeInt(packetSize);
		byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_FILE_DOWNLOADING.code);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);

		byteBuf.writeInt(session_id);

		return byteBuf;
	}
}
