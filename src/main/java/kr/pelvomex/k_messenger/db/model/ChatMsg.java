/*
 * Holds one chat message as the app keeps it in memory. It combines the fields copied from a
 * server ChatData with local state for sending, file progress and read tracking. Conversion runs
 * through of, which builds a message from a ChatData plus the room it belongs to, and to, which
 * builds a ChatData back from the server-side fields only. getViewType turns the stored type and
 * the sender into one of the TYPE_ constants declared here, and the two formatting methods render
 * createdAt for display. Send and file fields start at defaults and change only through their
 * setters.
 */
package kr.pelvomex.k_messenger.db.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.util.ChatUtils;

/**
 * @see kr.pelvomex.k_messenger.model.response.Chat.ChatData
 * <p>
 * Actual Chat Msg
 */
public class ChatMsg implements Cloneable{

    //송신메시지
    public static final int TYPE_SEND = 0;
    //수신메시지
    public static final int TYPE_RECEIVE = 1;
    //초대메시지
    public static final int TYPE_INVITE = 2;
    //퇴장메시지
    public static final int TYPE_LEAVE = 3;
    //송신파일
    public static final int TYPE_SEND_FILE = 4;
    //수신파일
    public static final int TYPE_RECEIVE_FILE = 5;
    //송신 스티커.
    public static final int TYPE_SEND_STICKER = 6;
    //수신 스티커
    public static final int TYPE_RECEIVE_STICKER = 7;

    /**
     * Fields from chatId to room mirror the server message. prevId, filePrevId, sender, userCount
     * and createdAt have no setter, so they change only by building a new object.
     */
    private long chatId;
    private long prevId;
    private long filePrevId;
    /**
     * No constructor sets longMsg, and neither of nor to copies it, so it is only reachable
     * through its own setter and getter.
     */
    private String longMsg;
    private String msg;
    private long sender;
    private int type;
    private int userCount;
    private Date createdAt;
    private long room;

    //Send Part
    private String usrChatPK;
    /**
     * Starts at 0 and changes only through setFailCount and decreaseFailCount; neither checks it
     * against MAX_FAIL_COUNT or any other bound.
     */
    private int failCount = 0;
    private boolean isCanceled;

    //File Part
    private String originUri;
    /**
     * No range check is applied by setProgressRate, so any int the caller passes is kept as is.
     */
    private int progressRate = 0;

    /**
     * Kept as an int, not a boolean; it starts at 0 and isSending returns it unchanged, so callers
     * compare its value themselves.
     */
    private int isSending = 0;
    //Read
    private HashSet<Long> readMemberHashSet;

    /**
     * Leaves every field at its Java default, so createdAt and readMemberHashSet are null and both
     * formatting methods return empty strings.
     */
    public ChatMsg() {

    }

    /**
     * Sets only the server-side fields. failCount is reset to 0 even though the initializer
     * already gives 0, and longMsg, usrChatPK, originUri and readMemberHashSet stay null.
     */
    public ChatMsg(long chatId, long prevId, long filePrevId, String msg, long sender, int type, int userCount, Date createdAt, long room) {
        this.chatId = chatId;
        this.prevId = prevId;
        this.filePrevId = filePrevId;
        this.msg = msg;
        this.sender = sender;
        this.type = type;
        this.userCount = userCount;
        this.createdAt = createdAt;
        this.room = room;
        this.failCount = 0;
    }

    /**
     * Copies the eight message fields from chatData and takes room from the caller, as no room
     * value is read from chatData; chatData must be non-null or the first getter call throws.
     */
    public static ChatMsg of(ChatData chatData, long room) {
        return new ChatMsg(chatData.getChatId(),
                chatData.getPrevId(),
                chatData.getFilePrevId(),
                chatData.getMsg(),
                chatData.getSender(),
                chatData.getType(),
                chatData.getUserCount(),
                chatData.getCreatedAt(),
                room);
    }

    /**
     * Builds a ChatData from the eight server-side fields only. room, longMsg and all send, file
     * and read state are dropped, so of(to(m), r) restores just those eight plus r.
     */
    public static ChatData to(ChatMsg chatMsg) {
        return new ChatData(chatMsg.getChatId(),
                chatMsg.getPrevId(),
                chatMsg.getFilePrevId(),
                chatMsg.getMsg(),
                chatMsg.getSender(),
                chatMsg.getType(),
                chatMsg.getUserCount(),
                chatMsg.getCreatedAt());
    }

    public long getChatId() {
        return chatId;
    }

    public long getPrevId() {
        return prevId;
    }

    public long getFilePrevId() {
        return filePrevId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getSender() {
        return sender;
    }

    public int getType() {
        return type;
    }

    /**
     * Starts from the raw type and replaces it only for the four ChatData cases below; any value
     * matching none of them is returned exactly as stored.
     */
    public int getViewType() {
        int viewType = type;

        //0,1 송,수신메시지, 2,3 초대,퇴장. 0 , 1은 그대로 사용, 하지만 초대메시지는 10 퇴장메시지는 11로 기존 설계되어 있으므로 view type은 따로 빼준다
        switch (type) {
            case ChatData.TYPE_MESSAGE:
                // Ownership decides direction: a sender that ChatUtils.isMine accepts gives
                // TYPE_SEND (0), any other sender gives TYPE_RECEIVE (1).
                if (ChatUtils.isMine(sender)) {
                    viewType = TYPE_SEND;
                } else {
                    viewType = TYPE_RECEIVE;
                }
                break;
            case ChatData.TYPE_FILE:
                // The same ownership test for files gives TYPE_SEND_FILE (4) or TYPE_RECEIVE_FILE
                // (5).
                if (ChatUtils.isMine(sender)) {
                    viewType = TYPE_SEND_FILE;
                } else {
                    viewType = TYPE_RECEIVE_FILE;
                }
                break;
            // Invite and leave notices look the same for every sender, so they map straight to 2
            // and 3 without checking ownership.
            case ChatData.TYPE_INVITE:
                viewType = TYPE_INVITE;
                break;
            case ChatData.TYPE_LEAVE:
                viewType = TYPE_LEAVE;
                break;
        }

        return viewType;
    }

    public int getUserCount() {
        return userCount;
    }

    /**
     * Pattern "a h:mm" is an AM/PM marker, then a 12-hour hour without a leading zero, then
     * minutes, so 14:05 in an English locale prints "PM 2:05". The default locale and time zone
     * apply. A new formatter is made on each call because SimpleDateFormat keeps mutable state and
     * is not thread-safe.
     */
    public String getFormattedCreateAt() {
        if (createdAt != null) {
            return new SimpleDateFormat("a h:mm").format(this.createdAt);
        }

        return "";
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Prints a four-digit year, two-digit month and two-digit day joined by hyphens; a null
     * createdAt gives an empty string, as in getFormattedCreateAt.
     */
    public String getFormattedDate() {
        if (createdAt != null) {
            return new SimpleDateFormat("yyyy-MM-dd").format(createdAt);
        }

        return "";
    }


    /**
     * Stores the given set reference itself, so later changes the caller makes to that set show
     * through getReadMemberHashSet.
     */
    public void setReadMemberHashSet(HashSet<Long> readMemberHashSet) {
        this.readMemberHashSet = readMemberHashSet;
    }

    public HashSet<Long> getReadMemberHashSet() {
        return readMemberHashSet;
    }

    public long getRoom() {
        return room;
    }

    public static final int USER_COUNT_DEFAULT_VALUE = 0;
    public static final int TEMP_FILE_ID_PADDING = 1000000;
    public static final int TEMP_MSG_ID_PADDING = 100000;
    public static final int MSG_ID_DEFAULT_VALUE = 0;
    public static final int MAX_FAIL_COUNT = 1;


    public String getUsrChatPK() {
        return usrChatPK;
    }

    public void setUsrChatPK(String usrChatPK) {
        this.usrChatPK = usrChatPK;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /**
     * Subtracts one with no lower bound, so a call at 0 leaves failCount at -1.
     */
    public void decreaseFailCount() {
        this.failCount--;
    }

    public String getOriginUri() {
        return originUri;
    }

    public void setOriginUri(String originUri) {
        this.originUri = originUri;
    }

    public int getProgressRate() {
        return progressRate;
    }

    public void setProgressRate(int progressRate) {
        this.progressRate = progressRate;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public String getLongMsg() {
        return longMsg;
    }

    public void setLongMsg(String longMsg) {
        this.longMsg = longMsg;
    }

    public int isSending() {
        return this.isSending;
    }

    public void setSending(int isSending) {
        this.isSending = isSending;
    }

    /**
     * Object.clone makes a shallow field copy, so the copy shares createdAt and readMemberHashSet
     * with the original; being protected, it is callable only from this package and subclasses.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * longMsg and isSending are not included in this output.
     */
    @Override
    public String toString() {
        return "ChatMsg{" +
                "chatId=" + chatId +
                ", prevId=" + prevId +
                ", filePrevId=" + filePrevId +
                ", msg='" + msg + '\'' +
                ", sender=" + sender +
                ", type=" + type +
                ", userCount=" + userCount +
                ", createdAt=" + createdAt +
                ", room=" + room +
                ", usrChatPK='" + usrChatPK + '\'' +
                ", failCount=" + failCount +
                ", originUri='" + originUri + '\'' +
                ", isCanceled=" + isCanceled +
                ", progressRate=" + progressRate +
                ", readMemberHashSet=" + readMemberHashSet +
                '}';
    }
}
