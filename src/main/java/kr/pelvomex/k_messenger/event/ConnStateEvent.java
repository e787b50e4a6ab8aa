/*
 * Carries one connected flag as an event, read through isConnected.
 */
package kr.pelvomex.k_messenger.event;

public class ConnStateEvent {
    private boolean isConnected;

    public ConnStateEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isConnected() {
        return isConnected;
    }
}
