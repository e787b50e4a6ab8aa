package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.Talk;

/**
 * A chat posted to a room.
 */
public class TalkEvent {
    private Talk talk;

    public TalkEvent(Talk talk) {
        this.talk = talk;
    }

    public Talk getTalk() {
        return talk;
    }
}
