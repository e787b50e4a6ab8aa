/*
 * Wraps one RoomLeave response object as an event, set once and read through the getter.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.RoomLeave;

public class RoomLeaveEvent {
    private RoomLeave roomLeave;

    public RoomLeaveEvent(RoomLeave roomLeave) {
        this.roomLeave = roomLeave;
    }

    public RoomLeave getRoomLeave() {
        return roomLeave;
    }
}
