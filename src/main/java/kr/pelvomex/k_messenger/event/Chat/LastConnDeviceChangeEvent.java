/*
 * Pairs an integer device type with a string sId as one event; neither value is checked or changed
 * after construction.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class LastConnDeviceChangeEvent {

    private int deviceType;
    private String sId;

    public LastConnDeviceChangeEvent(int deviceType, String sId) {
        this.deviceType = deviceType;
        this.sId = sId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getsId() {
        return sId;
    }
}
