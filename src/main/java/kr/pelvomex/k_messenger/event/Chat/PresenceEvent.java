/*
 * Wraps one Presence object from the group map responses as an event, readable through the getter
 * and shown by toString.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;

public class PresenceEvent {
    private Presence presence;

    @Override
    public String toString() {
        return "PresenceEvent{" +
                "presence=" + presence +
                '}';
    }

    public Presence getPresence() {
        return presence;
    }

    public PresenceEvent(Presence presence) {
        this.presence = presence;
    }
}
