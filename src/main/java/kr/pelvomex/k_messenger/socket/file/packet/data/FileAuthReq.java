/*
 * Builds the encrypted auth request. The body is the user id in UTF-8 closed by a zero byte, the
 * device id, then the token in UTF-8 closed by a zero byte. It is encrypted with the session AES
 * key and IV, then framed with the size, the auth code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import com.google.common.base.Charsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileAuthReq extends FilePacketBase implements Serializable {

	public static ByteBuf create(String userId, int deviceId, String token, SecretKeySpec secretKeySpec, IvParameterSpec iv) {
		/**
		 * 将原始数据拼接成字节结构数组
		 */
		ByteBuf byteBuf = Unpooled.buffer(userId.getBytes(Charsets.UTF_8).length + 1 + 4
				+ token.getBytes(Charsets.UTF_8).length + 1);
		
		// Capacity counts UTF-8 bytes, not chars, so multi-byte characters are sized correctly.
		// For example, "abc" and "xyz1" give 3+1+4+4+1 = 13 bytes.
		byteBuf.writeBytes(userId.getBytes(Charsets.UTF_8));
		byteBuf.writeByte(0x00);
		
		byteBuf.writeInt(deviceId);
		
		byteBuf.writeBytes(token.getBytes(Charsets.UTF_8));
		byteBuf.writeByte(0x00);
		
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
		ByteBuf packet = Unpooled.directBuffer(4 + packetSize);
		
		// Only the header and body writes are inside the try. If one throws, the stack trace is
		// printed and the partly written packet is still returned.
		try {
			
			packet.writeInt(packetSize);
			packet.writeInt(FilePackets._NET_AUTH.code);
			packet.writeInt(0);
			packet.writeInt(0);
			packet.writeInt(0);
			
			packet.writeBytes(encryptedBuf);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return packet;
	}
	
	
}
