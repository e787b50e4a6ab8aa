/*
 * Carries one integer max value as an event, read through getMax.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class MessageMaxCheckEvent {
    private int max;

    public MessageMaxCheckEvent(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }
}
