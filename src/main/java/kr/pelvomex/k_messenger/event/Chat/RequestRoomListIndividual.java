/*
 * Carries one room value as a long; the field has package access and is also read through getRoom.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class RequestRoomListIndividual {
    long room;

    public RequestRoomListIndividual(long room) {
        this.room = room;
    }

    public long getRoom() {
        return room;
    }

    @Override
    public String toString() {
        return "RequestRoomListIndividual{" +
                "room=" + room +
                '}';
    }
}
