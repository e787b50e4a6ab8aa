/*
 * Wraps one RoomInfo response object as an event, set once and read through the getter.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.RoomInfo;

public class RoomInfoEvent {
    private RoomInfo roomInfo;

    public RoomInfoEvent(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }
}
