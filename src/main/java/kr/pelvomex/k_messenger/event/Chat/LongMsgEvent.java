/*
 * Wraps one LongMsg response object as an event, readable through the getter and printed through
 * its own toString inside the braces.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.LongMsg;

public class LongMsgEvent {
    private LongMsg longMsg;

    public LongMsgEvent(LongMsg longMsg) {
        this.longMsg = longMsg;
    }

    public LongMsg getLongMsg() {
        return longMsg;
    }

    @Override
    public String toString() {
        return "LongMsgEvent{" +
                "longMsg=" + longMsg +
                '}';
    }
}
