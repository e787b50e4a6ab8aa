/*
 * Carries an alarm status code and a preview value as one event; the constants name the status
 * codes.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class MobileAlarmSettingEvent {

    private int status;
    private int preview;

    public static final int STATUS_ALL_OFF = 0;
    public static final int STATUS_CHAT = 1;
    public static final int STATUS_NOTI = 2;
    public static final int STATUS_ALL = 3;

    /**
     * These result codes, 10 and 11, sit apart from the setting codes 0 to 3, so one status int
     * can hold either kind without a clash.
     */
    public static final int STATUS_SUCCESS = 10;
    public static final int STATUS_FAIL = 11;

    public MobileAlarmSettingEvent(int status, int preview) {
        this.status = status;
        this.preview = preview;
    }

    public int getStatus() {
        return status;
    }

    public int getPreview() {
        return preview;
    }

    @Override
    public String toString() {
        return "MobileAlarmSettingEvent{" +
                "status=" + status +
                ", preview=" + preview +
                '}';
    }
}
