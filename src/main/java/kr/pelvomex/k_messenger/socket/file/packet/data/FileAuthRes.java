/*
 * Decodes the auth response: an int heartbeat time at absolute offset 0, then a zero-terminated
 * server address starting at offset 4. The address is read by a local byteToString helper that
 * scans for the zero byte.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

public class FileAuthRes {
	private int heartBeatTime;
	private String serverAddress;
	/*
	 * 
	 * int			heart_beat_time;
	char		server_address[];
	 */
	public FileAuthRes(int heart_beat_time, String server_address) {
		this.heartBeatTime = heart_beat_time;
		this.serverAddress = server_address;
	}
	
	public static FileAuthRes makePacket(ByteBuf byteBuf) {
		int idx = 0;
		
		int heartBeatTime = byteBuf.getInt(idx);
		idx += 4;
		
		// The address runs from offset 4 to the first zero byte; a zero right at 4 yields an empty
		// string.
		StringChunk stringChunk = byteToString(byteBuf, idx);
		String serviceAddress = stringChunk.str;
		
		return new FileAuthRes(heartBeatTime, serviceAddress);
	}
	
	
	// Reads a null-terminated string; lastIndex is the position of the terminator.
	private static StringChunk byteToString(ByteBuf byteBuf, int idx) {
		
		// Starting one before idx makes an immediate terminator give length 0. Trace: 'h','o',0 at
		// 4–6 ends with lastIdx 6 and length 2.
		int lastIdx = idx - 1;
		for (int i = idx; byteBuf.getByte(i) != 0; i++) {
			lastIdx = i;
		}
		lastIdx += 1;
		byte[] bytes = new byte[lastIdx - idx];
		
		byteBuf.getBytes(idx, bytes);
		
		// Decoded with the platform default charset, since no charset is passed.
		return new StringChunk(lastIdx, new String(bytes));
	}
	private static class StringChunk {
		public int lastIndex;
		public String str;
		
		public StringChunk(int lastIndex, String str) {
			this.lastIndex = lastIndex;
			this.str = str;
		}
	}
	public int getHeartBeatTime() {
		return heartBeatTime;
	}
	public String getServerAddress() {
		return serverAddress;
	}
	
	
}
