package kr.pelvomex.k_messenger.event;

/**
 * 조직도 이벤트 함수를 정의하는 인터페이스
 * 이벤트별 함수를 정의한다.
 */
public interface GroupMapEvents {
    /**
     * Reports only success or failure; no error code reaches the listener.
     */
    void onFinishCreateGroupMap(boolean bIsSuccess);
}
