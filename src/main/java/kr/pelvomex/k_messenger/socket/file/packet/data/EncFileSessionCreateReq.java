/*
 * Builds the encrypted session-create request. The body is the session id, an 8-byte send number,
 * the user id bytes closed by a zero byte, and the device id. It is encrypted with the session AES
 * key and IV, then framed with the size, the session-create code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class EncFileSessionCreateReq extends FilePacketBase {

	public static ByteBuf create(int session_id, long sendNo, byte[] user_id, int device_id, SecretKeySpec secretKeySpec, IvParameterSpec iv) {
		/**
		 * 将原始数据拼接成字节结构数组
		 */
		ByteBuf byteBuf = Unpooled.buffer(4 + 8 + user_id.length + 1 + 4);
		// Capacity follows user_id.length, so array() covers exactly the body. For example, a
		// 5-byte user id gives 4+8+5+1+4 = 22 bytes.
		byteBuf.writeInt(session_id);
		byteBuf.writeLong(sendNo);
		byteBuf.writeBytes(user_id);
		// The zero byte ends the variable-length user id so the device id after it can be located.
		byteBuf.writeByte(0x00);
		byteBuf.writeInt(device_id);
		
		/**
		 * 加密字节结构数组
		 */
		byte[] encryptedBuf = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, byteBuf.array());
		
		/**
		 * 加密后的数组+header 16个字节的空包的大小
		 */
		int packetSize = 16 + encryptedBuf.length;
		
		/**
		 * 置入buf之前先重置
		 */
		byteBuf = Unpooled.directBuffer(4 + packetSize);
		
		byteBuf.writeInt(packetSize);
		// The header carries the session-create code, not an encrypted-variant code, even though
		// the body is encrypted.
		byteBuf.writeInt(FilePackets._NET_FILE_SESSION_CREATE.code);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);
		
		byteBuf.writeBytes(encryptedBuf);
		
		return byteBuf;
	}

}
