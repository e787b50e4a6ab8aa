package kr.pelvomex.k_messenger.ui.widget.adapter;

import kr.pelvomex.k_messenger.model.response.Chat.Room;

/**
 * Single callback that hands the newly created Room to the implementer.
 */
public interface OnCreateRoom {
    /**
     * 방을 생성했을때 호출되는 함수
     * @param room 생성된 방
     */
    public void onCreateRoom(Room room);
}
