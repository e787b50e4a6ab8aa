/*
 * Builds outgoing chat packets into a single Netty heap buffer. A Builder collects a protocol code
 * and optional body bytes, can replace the body with its AES-CBC ciphertext, and build() lays out
 * a 4-byte length, the protocol code, three zero ints and then the body. The length field counts
 * the 16-byte header and the body but not itself. Calls must go putData, then putNull if needed,
 * then encryptBodyData, since the last two work on the buffer putData creates.
 */
package kr.pelvomex.k_messenger.socket.chat.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChatPacket {

    private ByteBuf packetBuf;

    /**
     * Session and chat codes, written as the second int of each packet; 3000-3037 run without
     * gaps, and _NET_USR_STATUS stands apart at 3052.
     */
    public static final int _NET_PUBKEY                 = 3000;
    public static final int _NET_AESKEY                 = 3001;
    public static final int _NET_HEARTBEAT              = 3002;
    public static final int _NET_AUTH                   = 3003;
    public static final int _NET_AUTH_RESULT            = 3004;
    public static final int _NET_ROOMLIST               = 3005;
    public static final int _NET_ROOMLIST_INDIVIDUAL    = 3006;
    public static final int _NET_ERASER_ROOM_SYNC       = 3007;
    public static final int _NET_CREATE_ROOM            = 3008;
    public static final int _NET_ROOMINFO               = 3009;
    public static final int _NET_TALK                   = 3010;
    public static final int _NET_TALKLOG                = 3011;
    public static final int _NET_NICKNAME_CHANGE        = 3012;
    public static final int _NET_ROOMINVITE             = 3013;
    public static final int _NET_ROOMLEAVE              = 3014;
    public static final int _NET_GET_MEMBERINFO         = 3015;
    public static final int _NET_SET_MEMBERINFO         = 3016;
    public static final int _NET_SET_LAST_CONN_DEVICE   = 3017;
    public static final int _NET_GET_LAST_CONN_DEVICE   = 3018;
    public static final int _NET_TALK_UPDATE_LAST_CHAT  = 3019;
    public static final int _NET_ROOM_NOTI              = 3020;
    public static final int _NET_MOBILE_TOKEN_REG       = 3021;
    public static final int _NET_GET_MOBILE_ALARM       = 3022;
    public static final int _NET_SET_MOBILE_ALARM       = 3023;
    public static final int _NET_ENTER_NOTIFY           = 3024;
    public static final int _NET_ORGANIZATION_RENEW     = 3025;
    public static final int _NET_REFRESH_PROFILEIMG     = 3026;
    public static final int _NET_CONNECTION_DEVICE      = 3027;
    public static final int _NET_REQUEST_REMOTE         = 3028;
    public static final int _NET_RESPONSE_REMOTE        = 3029;
    public static final int _NET_CANCEL_REMOTE          = 3030;
    public static final int _NET_SERVICE_RENEWAL        = 3031;
    public static final int _NET_LONGCHAT_BODY          = 3032;
    public static final int _NET_USR_ROOMNAME_CHANGE    = 3033;
    public static final int _NET_FILE_TALKLOG           = 3034;
    public static final int _NET_FAVORITES              = 3035;
    public static final int _NET_SCHOOL_ACCOUNT_UNLINK  = 3036;
    public static final int _NET_USR_NAME_CHANGE        = 3037;

    public static final int _NET_USR_STATUS             = 3052;

    /**
     * Message codes in a separate 1000-1011 range.
     */
    public static final int _NET_MSG                    = 1000;
    public static final int _NET_MSG_DOWNLOAD           = 1001;
    public static final int _NET_MSG_LOG                = 1002;
    public static final int _NET_MSG_LOG_RESP           = 1003;
    public static final int _NET_MSG_CHECK              = 1004;
    public static final int _NET_MSG_UPLOAD             = 1005;
    public static final int _NET_UNCHECKED_MSG_LIST     = 1006;
    public static final int _NET_CHECKED_MSG_DOWNLOAD   = 1007;
    public static final int _NET_MSG_SYNC_CHECK         = 1008;
    public static final int _NET_MSG_RECOVERY           = 1009;
    public static final int _NET_MSG_RECOVERY_LIST      = 1010;
    public static final int _NET_SCHEDULED_DEL          = 1011;

    /**
     * The protocol int plus the three zero ints written in build; it excludes the leading length
     * int.
     */
    private static final int HEADER_SIZE = 16;

    private ChatPacket(Builder builder) {
        this.packetBuf = builder.packetBuf;
    }


    public ByteBuf getPacketBuf() {
        return packetBuf;
    }

    public static class Builder {
        /**
         * Package-private, and left at 0 if putHeader is never called.
         */
        int protocol;
        private ByteBuf tempBuf;
        /**
         * Set only by build and read by the ChatPacket constructor.
         */
        public ByteBuf packetBuf;

        public Builder putHeader(int protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder putData(byte[] data) {
            // An empty array leaves tempBuf as it was, so with no earlier body build emits a
            // header-only packet; a non-empty call replaces any previous body rather than
            // appending to it.
            if (data.length > 0) {
                tempBuf = Unpooled.buffer();
                tempBuf.writeBytes(data);
            }
            return this;
        }

        public Builder putNull() {
            // Needs the buffer from a non-empty putData; otherwise tempBuf is null and this throws
            // NullPointerException.
            tempBuf.writeByte(0);
            return this;
        }

        public Builder encryptBodyData(SecretKeySpec header_keySpec, IvParameterSpec header_IvParameterSpec) {
            // array() returns the buffer's whole backing array, so the plaintext spans tempBuf's
            // full capacity rather than stopping at its writer index; the replacement buffer is
            // sized to the ciphertext exactly.
            byte[] e = ChatCipherUtil.encrypt_AES256_CBC(header_keySpec, header_IvParameterSpec, tempBuf.array());
            tempBuf = Unpooled.buffer(e.length);
            tempBuf.writeBytes(e);
            return this;
        }

        public ChatPacket build() {

            // Example: a 32-byte ciphertext body gives length 48 and a 52-byte packet buffer.
            int length = HEADER_SIZE;

            if (tempBuf != null) {
                // Counts capacity rather than readable bytes, so the length matches the backing
                // array written below when the buffer was sized exactly, as encryptBodyData does.
                length += tempBuf.capacity();
            }

            packetBuf = Unpooled.buffer(4 + length);
            packetBuf.writeInt(length);
            packetBuf.writeInt(protocol);
            // Three ints always written as zero, completing the 16-byte header.
            packetBuf.writeInt(0);
            packetBuf.writeInt(0);
            packetBuf.writeInt(0);

            if (tempBuf != null && tempBuf.array().length > 0) {
                packetBuf.writeBytes(tempBuf.array());
            }

            return new ChatPacket(this);
        }
    }

}
