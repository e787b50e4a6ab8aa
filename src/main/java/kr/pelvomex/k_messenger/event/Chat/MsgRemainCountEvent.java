/*
 * Carries one remaining-count integer; the field has package access, so code in this package can
 * read it without the getter.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class MsgRemainCountEvent {
    int remainCount;

    public MsgRemainCountEvent(int remainCount) {
        this.remainCount = remainCount;
    }

    public int getRemainCount() {
        return remainCount;
    }

    @Override
    public String toString() {
        return "MsgRemainCountEvent{" +
                "remainCount=" + remainCount +
                '}';
    }
}
