/*
 * Wraps one RoomNameChange response object as an event; toString embeds the wrapped object's own
 * string form, so its detail depends on that class.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.RoomNameChange;

public class RoomNameChangeEvent {
    private RoomNameChange roomNameChange;

    public RoomNameChangeEvent(RoomNameChange roomNameChange) {
        this.roomNameChange = roomNameChange;
    }

    public RoomNameChange getRoomNameChange() {
        return roomNameChange;
    }

    @Override
    public String toString() {
        return "RoomNameChangeEvent{" +
                "roomNameChange=" + roomNameChange +
                '}';
    }
}
