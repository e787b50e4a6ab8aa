/*
 * Carries a list of ResMessage objects; the list is a public field with no getter.
 */
package kr.pelvomex.k_messenger.event.Chat;

import java.util.List;

import kr.pelvomex.k_messenger.model.response.ResMessage;

public class MessageListEvent {

    public List<ResMessage> msgList;

    public MessageListEvent(List<ResMessage> msgList) {
        this.msgList = msgList;
    }
}
