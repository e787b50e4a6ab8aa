package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * A span of chats a member has read: s (exclusive) to e (inclusive).
 */
public class ReadHistory {
    private long s;
    private long e;

    public long getS() {
        return s;
    }

    public long getE() {
        return e;
    }
}
