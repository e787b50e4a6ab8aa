/*
 * Carries a list of Room objects as one event; the constructor keeps the caller's list reference,
 * so toString reflects its current contents.
 */
package kr.pelvomex.k_messenger.event.Chat;

import java.util.List;

import kr.pelvomex.k_messenger.model.response.Chat.Room;

public class RoomListEvent {
    private List<Room> roomList;

    public RoomListEvent(List<Room> roomList) {
        this.roomList = roomList;
    }

    public List<Room> getRoomList() {
        return roomList;
    }

    @Override
    public String toString() {
        return "RoomListEvent{" +
                "roomList=" + roomList +
                '}';
    }
}
