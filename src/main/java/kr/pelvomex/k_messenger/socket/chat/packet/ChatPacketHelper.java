/*
 * Static helpers that read fields out of a Netty ByteBuf by absolute index, so no call moves the
 * buffer's reader or writer index. A packet is a 16-byte header followed by a body, and
 * getHeaderData and getBodyDataToByteArray split it on that boundary. The int getters at index 0
 * all return the same bytes, so their meaning depends on which buffer the caller passes.
 */
package kr.pelvomex.k_messenger.socket.chat.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class ChatPacketHelper {
	private static String userData;
	
	/**
	 * Carries one of the two ERR_ codes below; getMessage is overridden because the message is
	 * kept in this class's own field rather than passed to the superclass.
	 */
	public static class NotEnoughPacketSizeException extends RuntimeException {
		public static final int ERR_NOT_ENOUGH_HEADER_SIZE = 0;
		public static final int ERR_NOT_ENOUGH_BODY_SIZE = 1;
		
		private int errCode;
		private String message;
		
		public NotEnoughPacketSizeException(int errCode, String message) {
			this.errCode = errCode;
			this.message = message;
		}
		
		@Override
		public String getMessage() {
			return message;
		}
		
		public int getErrCode() {
			return errCode;
		}
	}
	
	
	public static int getPacketSize(ByteBuf buf) {
		 return buf.getInt(0);
	}

	public static int getProtocol(ByteBuf buf) {
		return buf.getInt(0);
	}

	public static int getPublicKeySize(ByteBuf buf) {
		return buf.getInt(0);
	}

	/**
	 * The second big-endian int, bytes 4 to 7.
	 */
	public static int getResultCode(ByteBuf buf) {
		return buf.getInt(4);
	}
	
	/**
	 * Copies publicKeySize bytes starting just after the 4-byte size field; a buffer shorter than
	 * 4 + publicKeySize throws IndexOutOfBoundsException.
	 */
	public static byte[] getPublicKeyBinary(ByteBuf buf, int publicKeySize) {
		byte[] publicKey = new byte[publicKeySize];
		buf.getBytes(4, publicKey);
		return publicKey;
	}
	
	public static String getUserData(ByteBuf buf) {
		// Decodes with the platform default charset.
		return new String(getUserDataToByteArray(buf));
	}
	
	/**
	 * Copies capacity minus one bytes, leaving out the final byte;
	 * getUserDataToByteArray_noEndNull copies all of it.
	 */
	public static byte[] getUserDataToByteArray(ByteBuf buf) {
		byte[] userData = new byte[buf.capacity() - 1];
		buf.getBytes(0, userData, 0, userData.length);
		return userData;
	}
	
	public static byte[] getUserDataToByteArray_noEndNull(ByteBuf buf) {
		byte[] userData = new byte[buf.capacity()];
		buf.getBytes(0, userData, 0, userData.length);
		return userData;
	}
	
	public static ByteBuf getHeaderData(ByteBuf buf) throws NotEnoughPacketSizeException {
		if (buf.capacity() < 16) {
			throw new NotEnoughPacketSizeException(NotEnoughPacketSizeException.ERR_NOT_ENOUGH_HEADER_SIZE,"packet's size is not enough for get header data.");
		}
		
		// getBytes fills this buffer's 16 writable bytes, so it comes back holding exactly the
		// header, readable from index 0.
		ByteBuf headerBuf = Unpooled.buffer(16);
		
		buf.getBytes(0, headerBuf);
		
		return headerBuf;
	}
	
	public static byte[] getBodyDataToByteArray(ByteBuf buf) throws NotEnoughPacketSizeException {
		// A capacity of exactly 16 is a header with no body, so it is rejected too; with capacity
		// 20, bodySize is 4 and bytes 16 to 19 are copied.
		if (buf.capacity() <= 16) {
			throw new NotEnoughPacketSizeException(NotEnoughPacketSizeException.ERR_NOT_ENOUGH_BODY_SIZE,"packet's size is not enough for get body data.");
		}
		
		// 헤더(16바이트) 이후가 바디
		int bodySize = buf.capacity() - 16; 
		
		byte bodyByteArray[] = new byte[bodySize];
		buf.getBytes(16, bodyByteArray, 0, bodyByteArray.length);
		
		return bodyByteArray;
	}
}
