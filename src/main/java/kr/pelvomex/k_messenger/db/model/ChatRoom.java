/*
 * Describes one chat room as stored in a local ORMLite table and passed between Android components
 * as a Parcelable. of copies a server Room response into it, ORMLite persists the annotated fields
 * keyed by room, and writeToParcel with CREATOR carry it through a Parcel. Some state lives only
 * in memory: the edit-mode and checked flags are neither stored nor parceled, while titleOwnerId
 * and roomName are parceled but have no column.
 */
package kr.pelvomex.k_messenger.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import kr.pelvomex.k_messenger.model.response.Chat.Room;

@DatabaseTable
public class ChatRoom implements Parcelable, Cloneable {

    /**
     * room is the primary key, so any two objects with the same room value refer to the same table
     * row.
     */
    @DatabaseField(id = true)
    private long room;
    @DatabaseField
    private String members;
    @DatabaseField
    private int type;
    @DatabaseField
    private int totalMember;
    @DatabaseField
    private Date createdAt;
    /**
     * DataType.DATE_STRING stores this date as formatted text rather than ORMLite's default date
     * mapping, under the column named by FIELD_UPDATED_AT.
     */
    @DatabaseField(columnName = FIELD_UPDATED_AT, dataType = DataType.DATE_STRING)
    private Date updatedAt;
    @DatabaseField
    private String title;
    @DatabaseField
    private int logType;
    @DatabaseField
    private long titleChatId;
    private long titleOwnerId;
    /**
     * The column name comes from FIELD_UNREAD so query code can name the same column through the
     * constant.
     */
    @DatabaseField(columnName = FIELD_UNREAD)
    private int unread;
    @DatabaseField
    private int notiAllow;

    /**
     * Screen selection state: not annotated and not written to the parcel, so both flags start
     * false after loading, unparceling or of.
     */
    private boolean isEditMode;
    private boolean isChecked;

    /**
     * Filled from the response's usrRoomName in of and carried through the parcel, but not stored
     * in the table.
     */
    private String roomName;

    /**
     * ORMLite needs a no-argument constructor to create instances when it reads rows.
     */
    public ChatRoom() {

    }

    public ChatRoom(long room, String members, int type, int totalMember, Date createdAt,
                     Date updatedAt, String title, int logType, long titleChatId,
                     long titleOwnerId, int unread, int notiAllow, String roomName) {
        this.room = room;
        this.members = members;
        this.type = type;
        this.totalMember = totalMember;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.title = title;
        this.logType = logType;
        this.titleChatId = titleChatId;
        this.titleOwnerId = titleOwnerId;
        this.unread = unread;
        this.notiAllow = notiAllow;
        this.roomName = roomName;
    }

    /**
     * Copies all thirteen values from the response; isEditMode and isChecked stay false.
     */
    public static ChatRoom of(Room room) {
        return new ChatRoom(room.getRoom(),
                room.getMembers(),
                room.getType(),
                room.getTotalMember(),
                room.getCreatedAt(),
                room.getUpdatedAt(),
                room.getTitle(),
                room.getLogType(),
                room.getTitleChatId(),
                room.getTitleOwnerId(),
                room.getUnread(),
                room.getNotiAllow(),
                room.getUsrRoomName());
    }

    public long getRoom() {
        return room;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTotalMember() {
        return totalMember;
    }

    public void setTotalMember(int totalMember) {
        this.totalMember = totalMember;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public int getLogType() {
        return logType;
    }

    public long getTitleChatId() {
        return titleChatId;
    }

    public void setTitleChatId(long titleChatId) {
        this.titleChatId = titleChatId;
    }

    public long getTitleOwnerId() {
        return titleOwnerId;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getNotiAllow() {
        return notiAllow;
    }

    public void setNotiAllow(int notiAllow) {
        this.notiAllow = notiAllow;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    @Override
    public String toString() {
        return "ChatRoom{" +
                "room=" + room +
                ", members='" + members + '\'' +
                ", type=" + type +
                ", totalMember=" + totalMember +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", title='" + title + '\'' +
                ", logType=" + logType +
                ", titleChatId=" + titleChatId +
                ", titleOwnerId=" + titleOwnerId +
                ", unread=" + unread +
                ", notiAllow=" + notiAllow +
                ", isEditMode=" + isEditMode +
                ", isChecked=" + isChecked +
                ", roomName='" + roomName + '\'' +
                '}';
    }

    /**
     * Shallow copy through Object.clone, so both rooms share the same createdAt and updatedAt Date
     * objects and changing one of those dates in place shows in both.
     */
    @Override
    public ChatRoom clone() throws CloneNotSupportedException {
        return (ChatRoom) super.clone();
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes thirteen values in a fixed order that createFromParcel reads back one for one, so
     * adding a field means changing both together. Dates go out as epoch milliseconds through
     * getTime, so createdAt and updatedAt must be non-null here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.room);
        dest.writeString(this.members);
        dest.writeInt(this.type);
        dest.writeInt(this.totalMember);
        dest.writeLong(this.createdAt.getTime());
        dest.writeLong(this.updatedAt.getTime());
        dest.writeString(this.title);
        dest.writeInt(this.logType);
        dest.writeLong(this.titleChatId);
        dest.writeLong(this.titleOwnerId);
        dest.writeInt(this.unread);
        dest.writeInt(this.notiAllow);
        dest.writeString(this.roomName);
    }

    /**
     * Rebuilds a room through the full constructor. Java evaluates arguments left to right, so
     * each read lines up with the write order, and the two dates come back as new Date objects
     * from their milliseconds.
     */
    public static final Parcelable.Creator<ChatRoom> CREATOR = new Parcelable.Creator<ChatRoom>() {
        @Override
        public ChatRoom createFromParcel(Parcel source) {
            return new ChatRoom(source.readLong(), source.readString(), source.readInt(), source.readInt(),
                    new Date(source.readLong()), new Date(source.readLong()), source.readString(), source.readInt(),
                    source.readLong(), source.readLong(), source.readInt(), source.readInt(), source.readString());
        }

        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }
    };

    /**
     * Column names shared by the annotations above and by query code; annotation values must be
     * compile-time constants, which these are.
     */
    public static final String FIELD_UNREAD = "unread";
    public static final String FIELD_UPDATED_AT = "updatedAt";
}
