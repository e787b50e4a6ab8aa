/*
 * Wraps one FileLog response object as an event; the object is set once in the constructor and
 * only read afterwards.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.FileLog;

public class FileLogEvent {
    private static final String TAG = "FileLogEvent";
    private FileLog fileLog;

    public FileLogEvent(FileLog fileLog) {
        this.fileLog = fileLog;
    }

    public FileLog getFileLog() {
        return fileLog;
    }
}
