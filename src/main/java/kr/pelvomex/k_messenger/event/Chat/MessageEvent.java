/*
 * Wraps one ResMessage as an event; unlike most events here, the message can be replaced after
 * construction through the setter.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.ResMessage;

public class MessageEvent {
    private ResMessage resMessage;

    public MessageEvent(ResMessage message) {
        this.resMessage = message;
    }

    public ResMessage getResMessage() {
        return resMessage;
    }

    public void setResMessage(ResMessage resMessage) {
        this.resMessage = resMessage;
    }
}
