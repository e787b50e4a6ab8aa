/*
 * Carries one long member key, set in the constructor and read through the getter.
 */
package kr.pelvomex.k_messenger.event.Chat;

/**
 * 회원정보 수정을 캐치하는 이벤트
 */
public class SetMemberInfoEvent {
    private long memberKey;

    public SetMemberInfoEvent(long memberKey) {
        this.memberKey = memberKey;
    }

    public long getMemberKey() {
        return memberKey;
    }
}
