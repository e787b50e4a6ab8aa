package kr.pelvomex.k_messenger.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Fields shared by sent (ReqMessage) and received (ResMessage) mail-box messages. filePath lists the
 * attached files; it is stored and forwarded as its JSON text (getFilePathJsonString).
 * scheduleDate is the GMT time of a scheduled send, "yyyy-MM-dd'T'HH:mm:ss.000'Z'", or null.
 */
public class CommMessage implements Serializable {

    private long logKey;
    private long senderIdentity;
    private String title;
    private String message;
    private String text;
    private String fileHost;
    private int fileSessionId;
    private List<File> filePath;
    private String scheduleDate;

    public CommMessage() {
    }

    /**
     * filePath is the JSON text getFilePathJsonString gives (null or empty for none).
     */
    public CommMessage(long logKey, long senderIdentity, String title, String message, String text,
                       String fileHost, int fileSessionId, String filePath, String scheduleDate) {
        this.logKey = logKey;
        this.senderIdentity = senderIdentity;
        this.title = title;
        this.message = message;
        this.text = text;
        this.fileHost = fileHost;
        this.fileSessionId = fileSessionId;
        if (filePath != null && !filePath.isEmpty()) {
            this.filePath = new Gson().fromJson(filePath, new TypeToken<List<File>>() {
            }.getType());
        }
        this.scheduleDate = scheduleDate;
    }

    public long getLogKey() {
        return logKey;
    }

    public void setLogKey(long logKey) {
        this.logKey = logKey;
    }

    public long getSenderIdentity() {
        return senderIdentity;
    }

    public void setSenderIdentity(long senderIdentity) {
        this.senderIdentity = senderIdentity;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFileHost() {
        return fileHost;
    }

    public void setFileHost(String fileHost) {
        this.fileHost = fileHost;
    }

    public int getFileSessionId() {
        return fileSessionId;
    }

    public void setFileSessionId(int fileSessionId) {
        this.fileSessionId = fileSessionId;
    }

    public List<File> getFilePath() {
        return filePath;
    }

    public void setFilePath(List<File> filePath) {
        this.filePath = filePath;
    }

    /**
     * The files as a JSON array text, or null when there are none.
     */
    public String getFilePathJsonString() {
        return filePath == null ? null : new Gson().toJson(filePath);
    }

    public String getScheduleDate() {
        return scheduleDate;
    }

    /**
     * Takes the time in milliseconds and keeps it as GMT text, as ChatUtils.formatForGMT(long)
     * does; 0 or less clears it.
     */
    public void setScheduleDate(long scheduleDate) {
        if (scheduleDate > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.scheduleDate = format.format(scheduleDate);
        } else {
            this.scheduleDate = null;
        }
    }

    /**
     * An attached file: its size in bytes and its name.
     */
    public static class File implements Serializable {
        private long size;
        private String name;

        public File(long size, String name) {
            this.size = size;
            this.name = name;
        }

        public long getSize() {
            return size;
        }

        public String getName() {
            return name;
        }
    }
}
