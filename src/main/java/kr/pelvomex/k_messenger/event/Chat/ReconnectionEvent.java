/*
 * Carries one stopReconnect flag as an event, readable through getStopReconnect.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class ReconnectionEvent {
    private boolean stopReconnect;

    public ReconnectionEvent(boolean stopReconnect) {
        this.stopReconnect = stopReconnect;
    }

    public boolean getStopReconnect() {
        return stopReconnect;
    }
}
