package kr.pelvomex.k_messenger.model.response.Chat;

import java.util.List;

/**
 * Members of a room (3009), the user included, with what each has read.
 */
public class RoomInfo {
    private long room;
    private List<MemberInfo> memberInfo;

    public long getRoom() {
        return room;
    }

    public List<MemberInfo> getMemberInfo() {
        return memberInfo;
    }
}
