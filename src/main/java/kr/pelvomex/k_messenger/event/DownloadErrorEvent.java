package kr.pelvomex.k_messenger.event;

/**
 * Posted when a file download of a message ends in an error that the user is to see. Read-only
 * after construction.
 */
public class DownloadErrorEvent {
    private int errCode;
    private String message;

    public DownloadErrorEvent(int errCode, String message) {
        this.errCode = errCode;
        this.message = message;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DownloadErrorEvent{" +
                "errCode=" + errCode +
                ", message='" + message + '\'' +
                '}';
    }
}
