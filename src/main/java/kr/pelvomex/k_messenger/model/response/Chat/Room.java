/*
 * Room data from the room list. The class declares no constructor, and apart from setRoom and
 * setUnread nothing in it writes to its fields. Those two are therefore the only values that can
 * be adjusted locally once a room is held.
 */
package kr.pelvomex.k_messenger.model.response.Chat;

import java.util.Date;

/**
 * One chat room of the room list. members is "|enterId|memberKey|name|...|"; title is the last
 * chat's preview, logType its chat type and titleChatId its id.
 */
public class Room {
    private long room;
    /**
     * Each member takes three slots between bars. For example, "|7|42|A|7|43|B|" gives two
     * members: enterId 7 with member keys 42 and 43, and names A and B.
     */
    private String members;
    private int type;
    private int totalMember;
    private Date createdAt;
    private Date updatedAt;
    private String title;
    private int logType;
    private long titleChatId;
    private long titleOwnerId;
    private int unread;
    private int notiAllow;
    private String usrRoomName;

    public long getRoom() {
        return room;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public String getMembers() {
        return members;
    }

    public int getType() {
        return type;
    }

    public int getTotalMember() {
        return totalMember;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public int getLogType() {
        return logType;
    }

    public long getTitleChatId() {
        return titleChatId;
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

    public String getUsrRoomName() {
        return usrRoomName;
    }
}
