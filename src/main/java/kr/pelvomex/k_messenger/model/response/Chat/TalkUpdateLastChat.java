package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * A member's last read chat of a room (3019); remain is what is left unread for that member.
 */
public class TalkUpdateLastChat {
    private long room;
    private long memberKey;
    private long chatKey;
    private int remain;

    public long getRoom() {
        return room;
    }

    public long getMemberKey() {
        return memberKey;
    }

    public long getChatKey() {
        return chatKey;
    }

    public int getRemain() {
        return remain;
    }
}
