/*
 * Immutable option for a talk-log request, holding a chat ID, a limit and the lowerpart flag, all
 * set once by the constructor.
 */
package kr.pelvomex.k_messenger.model.request;

public class TalkLogOption {

    private long   chatId;
    private int    limit;
    private boolean lowerpart;

    public TalkLogOption(long chatId, int limit, boolean lowerpart) {
        this.chatId = chatId;
        this.limit = limit;
        this.lowerpart = lowerpart;
    }

    public long getChatId() {
        return chatId;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isLowerpart() {
        return lowerpart;
    }

    @Override
    public String toString() {
        // For chatId 5, limit 20 and lowerpart true this gives TalkLogOption{chatId=5, limit=20,
        // lowerpart=true}.
        return "TalkLogOption{" +
                "chatId=" + chatId +
                ", limit=" + limit +
                ", lowerpart=" + lowerpart +
                '}';
    }
}
