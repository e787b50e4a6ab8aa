/*
 * Carries a list of connection device records as one event object, readable through the getter.
 */
package kr.pelvomex.k_messenger.event.Chat;

import java.util.List;

import kr.pelvomex.k_messenger.model.response.Chat.ConnectionDevice;

public class ConnectionDeviceEvent {
    private List<ConnectionDevice> connectionDeviceList;

    /**
     * The caller's list reference is kept as is, so later changes to that list show through here.
     */
    public ConnectionDeviceEvent(List<ConnectionDevice> connectionDeviceList) {
        this.connectionDeviceList = connectionDeviceList;
    }

    public List<ConnectionDevice> getConnectionDeviceList() {
        return connectionDeviceList;
    }

    @Override
    public String toString() {
        return "ConnectionDeviceEvent{" +
                "connectionDeviceList=" + connectionDeviceList +
                '}';
    }
}
