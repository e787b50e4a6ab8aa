/*
 * Pairs a message key with a scheduled-send key; both fields have setters and can change after
 * construction.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class MessageScheduledDelEvent {
    private long messageKey;
    private long scheduleSendKey;

    /**
     * Both keys are long, so swapping the two arguments still compiles.
     */
    public MessageScheduledDelEvent(long messageKey, long scheduleSendKey) {
        this.messageKey = messageKey;
        this.scheduleSendKey = scheduleSendKey;
    }

    public long getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(long messageKey) {
        this.messageKey = messageKey;
    }

    public long getScheduleSendKey() {
        return scheduleSendKey;
    }

    public void setScheduleSendKey(long scheduleSendKey) {
        this.scheduleSendKey = scheduleSendKey;
    }
}
