/*
 * Wraps one RoomInvite response object as an event, set in the constructor and read through the
 * getter.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.RoomInvite;

public class RoomInviteEvent {
    private RoomInvite roomInvite;

    public RoomInviteEvent(RoomInvite roomInvite) {
        this.roomInvite = roomInvite;
    }

    public RoomInvite getRoomInvite() {
        return roomInvite;
    }
}
