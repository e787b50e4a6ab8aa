package kr.pelvomex.k_messenger.model.response.Chat;

import java.util.List;

/**
 * A room member. isInMember is 1 while the member is in the room. A chat c counts as read by the
 * member if startChatId < c <= lastGetChatKey, or s < c <= e for an entry of readHistory.
 */
public class MemberInfo {
    private long enterId;
    private long memberKey;
    private String memberName;
    private int isInMember;
    private List<ReadHistory> readHistory;
    private long lastGetChatKey;
    private long startChatId;

    /**
     * A member taken from a room's member string, hence in the room.
     */
    public MemberInfo(long enterId, long memberKey, String memberName) {
        this.enterId = enterId;
        this.memberKey = memberKey;
        this.memberName = memberName;
        this.isInMember = 1;
    }

    public long getEnterId() {
        return enterId;
    }

    public long getMemberKey() {
        return memberKey;
    }

    public String getMemberName() {
        return memberName;
    }

    public int getIsInMember() {
        return isInMember;
    }

    public void setIsInMember(int isInMember) {
        this.isInMember = isInMember;
    }

    public List<ReadHistory> getReadHistory() {
        return readHistory;
    }

    public long getLastGetChatKey() {
        return lastGetChatKey;
    }

    public long getStartChatId() {
        return startChatId;
    }
}
