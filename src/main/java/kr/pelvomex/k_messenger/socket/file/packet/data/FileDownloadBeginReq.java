/*
 * Builds a download-begin request with the same 20-byte body as the encrypted variant: session id,
 * file id, 8-byte position and mode. The body is encrypted with the given key and IV, then framed
 * with the size, the plain download-begin code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileDownloadBeginReq extends FilePacketBase implements Serializable {
	public static ByteBuf create(int session_id, int file_id, long position, int mode, SecretKeySpec secretKeySpec, IvParameterSpec iv) {
		
		
		// 4+4+8+4 = 20 bytes exactly, since array() hands the full backing array to the cipher.
		ByteBuf byteBuf = Unpooled.buffer(4+4+8+4);
		byteBuf.writeInt(session_id);
		byteBuf.writeInt(file_id);
		byteBuf.writeLong(position);
		byteBuf.writeInt(mode);
		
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
		// The header uses the plain download-begin code, even though the body is encrypted.
		byteBuf.writeInt(FilePacketBase.FilePackets._NET_FILE_DOWNLOAD_BEGIN.code);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);
		
		byteBuf.writeBytes(encryptedBuf);
		
		return byteBuf;
	}
}
