/*
 * Carries one integer enterId as an event, read through the getter and printed by toString.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class RefreshGroupMapEvent {
    private int enterId;

    public RefreshGroupMapEvent(int enterId) {
        this.enterId = enterId;
    }

    public int getEnterId() {
        return enterId;
    }

    @Override
    public String toString() {
        return "RefreshGroupMapEvent{" +
                "enterId=" + enterId +
                '}';
    }
}
