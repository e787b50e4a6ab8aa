package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.Room;

/**
 * One room of the room list, sent in answer to RequestRoomListIndividual.
 */
public class RoomListIndividualEvent {
    private Room room;

    public RoomListIndividualEvent(Room room) {
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }
}
