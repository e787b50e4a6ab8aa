/*
 * Builds the AES-key packet. The key and IV are first handled by ChatCipherUtil's RSA call with
 * the public key, and that output is then encrypted under the session key and IV. The result is
 * framed with the 4-byte size, the AES-key code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;
import java.security.PublicKey;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileAesKey extends FilePacketBase implements Serializable {
	/*
	 * Body: the AES key and IV encrypted with the RSA public key,
	 * then encrypted again with the session AES key.
	 */
	public static ByteBuf create(PublicKey publicKey, SecretKeySpec aesKey, IvParameterSpec aesIv, SecretKeySpec sessionKey, IvParameterSpec iv) {
		
		// RSA comes first; the AES step below takes this output as its plaintext, so swapping the
		// order changes what the receiver must undo.
		byte[] aesBuf = ChatCipherUtil.encrypt_RSA(publicKey, aesKey, aesIv);
		
		byte[] dataBuf = ChatCipherUtil.encrypt_AES256_CBC(sessionKey, iv, aesBuf);
		
		int packetSize = 16 + dataBuf.length;


		ByteBuf packet = Unpooled.directBuffer(4 + packetSize);
		
		packet.writeInt(packetSize);
		packet.writeInt(FilePackets._NET_AESKEY.code);
		packet.writeInt(0);
		packet.writeInt(0);
		packet.writeInt(0);
		
		// If dataBuf is empty, nothing is appended and the frame is the header alone, with
		// packetSize 16.
		if(dataBuf.length > 0) {
			packet.writeBytes(dataBuf);
		}
		
		return packet;
	}

}
