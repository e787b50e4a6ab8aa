package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.Room;

/**
 * The room that the server created on this user's request.
 */
public class CreateRoomEvent {
    private Room room;

    public CreateRoomEvent(Room room) {
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }

    @Override
    public String toString() {
        return "CreateRoomEvent{" +
                "room=" + room +
                '}';
    }
}
