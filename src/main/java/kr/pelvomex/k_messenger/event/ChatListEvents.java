package kr.pelvomex.k_messenger.event;

import kr.pelvomex.k_messenger.model.response.Chat.Room;

/**
 * 채팅방 리스트 이벤트 함수를 정의하는 인터페이스
 */

public interface ChatListEvents {
    //방리스트 만들때 호출
    void onCreateRoom(Room room);
    /**
     * Same signature as ChatRoomEvents.onChangeConnection, so one class can implement both with
     * one method.
     */
    void onChangeConnection(boolean bIsConnect);
    void onLoadListFinish();
    void onFinish(int errCode);
}
