/*
 * Holds one chat of a room and carries it between Android components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel must handle the eight fields in one fixed order. Only
 * msg can change after construction, through setMsg; every other field keeps the value given to
 * the constructor or read from the parcel.
 */
package kr.pelvomex.k_messenger.model.response.Chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One chat of a room. prevId is the room's previous chat, filePrevId its previous file chat, sender
 * the writer's member key and userCount the room size when it was sent.
 */
public class ChatData implements Parcelable {

    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_LONG_MESSAGE = 2;
    public static final int TYPE_STICKER = 3;
    public static final int TYPE_INVITE = 10;
    public static final int TYPE_LEAVE = 11;
    public static final int TYPE_FILE = 20;
    // Local rows still being sent.
    public static final int TYPE_TEMP_MSG = -1;
    public static final int TYPE_TEMP_FILE = -1000;

    public static final Creator<ChatData> CREATOR = new Creator<ChatData>() {
        @Override
        public ChatData createFromParcel(Parcel in) {
            // The reads follow the order writeToParcel writes: chatId, prevId, filePrevId, msg,
            // sender, type, userCount, createdAt. Moving a read on either side shifts every later
            // value into the wrong field.
            long chatId = in.readLong();
            long prevId = in.readLong();
            long filePrevId = in.readLong();
            String msg = in.readString();
            long sender = in.readLong();
            int type = in.readInt();
            int userCount = in.readInt();
            // Long.MIN_VALUE is the marker writeToParcel writes for a null createdAt, so here it
            // turns back into null. A Date whose time was exactly Long.MIN_VALUE would also come
            // back as null.
            long createdAt = in.readLong();
            return new ChatData(chatId, prevId, filePrevId, msg, sender, type, userCount,
                    createdAt == Long.MIN_VALUE ? null : new Date(createdAt));
        }

        @Override
        public ChatData[] newArray(int size) {
            return new ChatData[size];
        }
    };

    private long chatId;
    private long prevId;
    private long filePrevId;
    private String msg;
    private long sender;
    private int type;
    private int userCount;
    private Date createdAt;

    public ChatData(long chatId, long prevId, long filePrevId, String msg, long sender, int type, int userCount, Date createdAt) {
        this.chatId = chatId;
        this.prevId = prevId;
        this.filePrevId = filePrevId;
        this.msg = msg;
        this.sender = sender;
        this.type = type;
        this.userCount = userCount;
        this.createdAt = createdAt;
    }

    public long getChatId() {
        return chatId;
    }

    public long getPrevId() {
        return prevId;
    }

    public long getFilePrevId() {
        return filePrevId;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * The one mutator of the class, so msg is the only field that can differ from what was
     * parcelled or constructed.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getSender() {
        return sender;
    }

    public int getType() {
        return type;
    }

    public int getUserCount() {
        return userCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(chatId);
        dest.writeLong(prevId);
        dest.writeLong(filePrevId);
        dest.writeString(msg);
        dest.writeLong(sender);
        dest.writeInt(type);
        dest.writeInt(userCount);
        // Parcel.writeLong cannot carry null, so a missing date is written as Long.MIN_VALUE, and
        // createFromParcel maps it back to null.
        dest.writeLong(createdAt == null ? Long.MIN_VALUE : createdAt.getTime());
    }
}
