/*
 * Bundles an event name, an integer error code and a message string into one error event.
 */
package kr.pelvomex.k_messenger.event;

public class ErrorEvent {
    private String event;
    private int errCode;
    private String message;

    public ErrorEvent(String event, int errCode, String message) {
        this.event = event;
        this.errCode = errCode;
        this.message = message;
    }

    public String getEvent() {
        return event;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Both strings are quoted in the output, so a null event or message prints as 'null'.
     */
    @Override
    public String toString() {
        return "ErrorEvent{" +
                "event='" + event + '\'' +
                ", errCode=" + errCode +
                ", message='" + message + '\'' +
                '}';
    }
}
