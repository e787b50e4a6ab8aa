/*
 * Builds the download-begin request frame in two forms. One encrypts a 20-byte body (session id,
 * file id, 8-byte position, mode) with ChatCipherUtil AES-256-CBC before framing; the other
 * appends the same fields unencrypted. Both start with a 4-byte size, then a 16-byte header
 * holding the packet code and three zero ints, then the body.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class EncFileDownloadBeginReq {
    /*
    struct NET_ENC_FILE_DOWNLOAD_BEGIN
{
	// HEADER(16)
	
	int						session_id;
	int						file_id;
	long long				position;
	int						mode;
};
	 */
	public static ByteBuf create(int session_id, int file_id, long position, int mode, SecretKeySpec secretKeySpec, IvParameterSpec iv) {

		
		// The capacity equals the fields written, 4+4+8+4 = 20, because array() hands the whole
		// backing array to the cipher, not just the written bytes.
		ByteBuf byteBuf = Unpooled.buffer(4+4+8+4);
		byteBuf.writeInt(session_id);
		byteBuf.writeInt(file_id);
		byteBuf.writeLong(position);
		byteBuf.writeInt(mode);
		
		byte[] encryptedBuf = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, byteBuf.array());

        // Example: if the cipher returns 32 bytes, packetSize is 48 and the direct buffer is 52,
        // since the leading size int does not count itself.
        int packetSize = 16 + encryptedBuf.length;

        byteBuf = Unpooled.directBuffer(4 + packetSize);

		byteBuf.writeInt(packetSize);
		byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_FILE_DOWNLOAD_BEGIN.code);
		// The three remaining header ints are written as zero.
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);

		byteBuf.writeBytes(encryptedBuf);

		return byteBuf;
	}
	/**
	 * Unencrypted variant with the same code: packetSize is 16 + 20 = 36, so the buffer holds 40
	 * bytes.
	 */
	public static ByteBuf create(int session_id, int file_id, long position, int mode) {
		int packetSize = 16 + 4+4+8+4;
		ByteBuf byteBuf = Unpooled.directBuffer(4 + packetSize);

		byteBuf.writeInt(packetSize);
		byteBuf.writeInt(FilePacketBase.FilePackets._NET_ENC_FILE_DOWNLOAD_BEGIN.code);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);
		byteBuf.writeInt(0);

		byteBuf.writeInt(session_id);
		byteBuf.writeInt(file_id);
		byteBuf.writeLong(position);
		byteBuf.writeInt(mode);

		return byteBuf;
	}
}
