/*
 * Declares four callbacks with no default bodies, so every implementer must provide all of them.
 */
package kr.pelvomex.k_messenger.event;

/**
 * 채팅방 이벤트 함수를 정의하는 인터페이스
 */

public interface ChatRoomEvents {
    void onTalk(int msgLength, String Time, String orderTalk);
    void onTalkLoadFinish(int errCode, boolean bIsLoad);
    void onChangeConnection(boolean bIsConnect);
    void onRoomChanged();
}
