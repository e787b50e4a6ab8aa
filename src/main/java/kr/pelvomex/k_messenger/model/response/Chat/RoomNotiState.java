/*
 * Holds one room's notification setting as a pair of room id and status, which are set only by the
 * constructor.
 */
package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * Notification setting of a room (3020); status 1 = notify.
 */
public class RoomNotiState {
    private long room;
    private int status;

    public RoomNotiState(long room, int status) {
        this.room = room;
        this.status = status;
    }

    public long getRoom() {
        return room;
    }

    public int getStatus() {
        return status;
    }
}
