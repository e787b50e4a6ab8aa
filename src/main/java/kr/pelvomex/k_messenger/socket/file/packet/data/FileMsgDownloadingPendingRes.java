/*
 * Builds an unencrypted pending-download packet by writing the header and the session and message
 * ids straight into one 28-byte direct buffer.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

public class FileMsgDownloadingPendingRes extends FilePacketBase implements Serializable {

    public static ByteBuf create(int fileSessionId, int accountMsgId)
    {
        ByteBuf buf = Unpooled.directBuffer(Integer.BYTES * 6);
        // 24 is the number of bytes after this field: the code, three zero ints and the two ids,
        // six ints of 4 bytes.
        buf.writeInt(24);
        buf.writeInt(FilePackets._NET_MSG_FILE_DOWNLOADING_PENDING.code);
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeInt(fileSessionId);
        buf.writeInt(accountMsgId);

        return buf;
    }

}
