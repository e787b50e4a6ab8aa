/*
 * Wraps one ErrorTalk response object so it can be passed around as a single event.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.ErrorTalk;

public class ErrorTalkEvent {
    private ErrorTalk errTalk;

    public ErrorTalkEvent(ErrorTalk errTalk) {
        this.errTalk = errTalk;
    }

    public ErrorTalk getErrTalk() {
        return errTalk;
    }
}
