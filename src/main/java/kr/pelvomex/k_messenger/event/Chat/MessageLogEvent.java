/*
 * Pairs a message key with a member key, both longs, as one event with read-only access through
 * getters.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class MessageLogEvent {
    private long messageKey;
    private long memberKey;

    public MessageLogEvent(long messageKey, long memberKey) {
        this.messageKey = messageKey;
        this.memberKey = memberKey;
    }

    public long getMessageKey() {
        return messageKey;
    }

    public long getMemberKey() {
        return memberKey;
    }
}
