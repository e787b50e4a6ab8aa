/*
 * Wraps one RoomNotiState response object as an event; the getter and toString both expose the
 * same wrapped object, with no copy made.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.RoomNotiState;

public class RoomNotiEvent {
    private RoomNotiState roomNotiState;

    public RoomNotiEvent(RoomNotiState roomNotiState) {
        this.roomNotiState = roomNotiState;
    }

    public RoomNotiState getRoomNotiState() {
        return roomNotiState;
    }

    @Override
    public String toString() {
        return "RoomNotiEvent{" +
                "roomNotiState=" + roomNotiState +
                '}';
    }
}
