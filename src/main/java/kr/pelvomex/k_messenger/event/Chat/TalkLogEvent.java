/*
 * Wraps one TalkLog response object as an event, read through the getter.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.TalkLog;

public class TalkLogEvent {
    private TalkLog talkLog;

    public TalkLogEvent(TalkLog talkLog) {
        this.talkLog = talkLog;
    }

    public TalkLog getTalkLog() {
        return talkLog;
    }
}
