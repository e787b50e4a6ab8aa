/*
 * Carries a list of room keys as one event; the constructor keeps the given list reference rather
 * than a copy.
 */
package kr.pelvomex.k_messenger.event.Chat;

import java.util.List;

public class EraserRoomSyncEvent {
    private List<Long> roomKeyList;

    public EraserRoomSyncEvent(List<Long> roomKeyList) {
        this.roomKeyList = roomKeyList;
    }

    public List<Long> getRoomKeyList() {
        return roomKeyList;
    }

    @Override
    public String toString() {
        return "EraserRoomSyncEvent{" +
                "roomKeyList=" + roomKeyList +
                '}';
    }
}
