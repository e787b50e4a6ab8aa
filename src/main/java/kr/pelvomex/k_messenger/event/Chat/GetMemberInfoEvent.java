/*
 * Wraps a MemberInfoDetail response as an event; the getter is named getMemberInfo but returns the
 * full detail object.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.MemberInfoDetail;

public class GetMemberInfoEvent {
    private MemberInfoDetail memberInfoDetail;

    public GetMemberInfoEvent(MemberInfoDetail memberInfoDetail) {
        this.memberInfoDetail = memberInfoDetail;
    }

    public MemberInfoDetail getMemberInfo() {
        return memberInfoDetail;
    }
}
