package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * Unread count of one room, sent beside the room list.
 */
public class Unread {
    private long room;
    private int unread;

    public long getRoom() {
        return room;
    }

    public int getUnread() {
        return unread;
    }
}
