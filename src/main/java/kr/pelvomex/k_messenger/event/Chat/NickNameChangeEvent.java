/*
 * Wraps one NickNameChange response object as an event; it is set in the constructor and has no
 * setter.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.NickNameChange;

public class NickNameChangeEvent {
    private NickNameChange nickNameChange;

    public NickNameChangeEvent(NickNameChange nickNameChange) {
        this.nickNameChange = nickNameChange;
    }

    public NickNameChange getNickNameChange() {
        return nickNameChange;
    }
}
