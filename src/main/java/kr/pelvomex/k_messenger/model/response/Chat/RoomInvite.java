/*
 * Pairs a room id with the list of invited members, each one a MemberInfo.
 */
package kr.pelvomex.k_messenger.model.response.Chat;

import java.util.List;

/**
 * Members invited into a room (3013).
 */
public class RoomInvite {
    private long room;
    private List<MemberInfo> memberInfo;

    public long getRoom() {
        return room;
    }

    public List<MemberInfo> getMemberInfo() {
        return memberInfo;
    }
}
