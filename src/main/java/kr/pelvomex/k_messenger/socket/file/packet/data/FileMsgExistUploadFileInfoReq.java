/*
 * Builds the encrypted query about an upload that already exists for a message file. Session id,
 * file id, message state id and thumbData form a 16-byte plaintext, which ChatCipherUtil encrypts.
 * The result follows a length, the packet code and three zero ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileMsgExistUploadFileInfoReq extends FilePacketBase implements Serializable {

    public static ByteBuf create(int fileSessionId, int fileId, int accountMsgStateId, int thumbData, SecretKeySpec secretKeySpec, IvParameterSpec iv)
    {
        // Four ints fill the capacity exactly, so array() holds only these fields, in write order.
        ByteBuf buf = Unpooled.buffer(Integer.BYTES * 4);

        buf.writeInt(fileSessionId);
        buf.writeInt(fileId);
        buf.writeInt(accountMsgStateId);
        buf.writeInt(thumbData);

        byte[] binary = ChatCipherUtil.encrypt_AES256_CBC(secretKeySpec, iv, buf.array());

        // Length = ciphertext + the 16 header bytes after the length field; the capacity adds the
        // length field's own 4 bytes.
        int copyLength = binary.length + 16;

        ByteBuf data = Unpooled.directBuffer(Integer.BYTES + copyLength);
        data.writeInt(copyLength);
        data.writeInt(FilePackets._NET_MSG_EXIST_UPLOADFILE_INFO.code);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        data.writeBytes(binary);

        return data;
    }

}
