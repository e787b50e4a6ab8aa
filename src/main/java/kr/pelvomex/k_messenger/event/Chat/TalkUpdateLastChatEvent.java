/*
 * Wraps one TalkUpdateLastChat response object as an event; the field and getter use the shorter
 * name updateLastChat, and toString prints it under that name.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.TalkUpdateLastChat;

public class TalkUpdateLastChatEvent {
    private TalkUpdateLastChat updateLastChat;

    public TalkUpdateLastChatEvent(TalkUpdateLastChat updateLastChat) {
        this.updateLastChat = updateLastChat;
    }

    public TalkUpdateLastChat getUpdateLastChat() {
        return updateLastChat;
    }

    @Override
    public String toString() {
        return "TalkUpdateLastChatEvent{" +
                "updateLastChat=" + updateLastChat +
                '}';
    }
}
