/*
 * Carries a single message key as an event, read back through the getter.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class MessageUploadEvent {
    private long messageKey;

    public MessageUploadEvent(long messageKey) {
        this.messageKey = messageKey;
    }

    public long getMessageKey() {
        return messageKey;
    }
}
