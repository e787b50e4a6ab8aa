package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * A member (outMember, a member key) who left a room (3014).
 */
public class RoomLeave {
    private long room;
    private long outMember;

    public long getRoom() {
        return room;
    }

    public long getOutMember() {
        return outMember;
    }
}
