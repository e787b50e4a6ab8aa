/*
 * Declares four callbacks, none with a default body, so each implementer must handle nickname,
 * error, fetched detail and update notices.
 */
package kr.pelvomex.k_messenger.event;

import kr.pelvomex.k_messenger.model.response.Chat.MemberInfoDetail;

/**
 * 내 정보 이벤트 함수를 정의하는 인터페이스
 */

public interface MyInfoEvents {

    void onNickNameChanged(long memberKey, String nickName);
    void onErrorEvent(ErrorEvent errEvent);
    void onGetMemberInfo(MemberInfoDetail memberInfoDetail);
    void onSetMemberInfo(long memberKey);
}
