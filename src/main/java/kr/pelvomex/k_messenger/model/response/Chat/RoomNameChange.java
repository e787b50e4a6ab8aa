package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * The user's own name for a room (3033).
 */
public class RoomNameChange {
    private long room;
    private String name;

    public long getRoom() {
        return room;
    }

    public String getName() {
        return name;
    }
}
