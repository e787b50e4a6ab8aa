package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * A chat posted to a room (3010). usrChatPK is the sender's own id of the pending row; sec is 1 in a
 * secret room.
 */
public class Talk {
    private long room;
    private ChatData chatData;
    private int sec;
    private String usrChatPK;

    public long getRoom() {
        return room;
    }

    public ChatData getChatData() {
        return chatData;
    }

    public int getSec() {
        return sec;
    }

    public String getUsrChatPK() {
        return usrChatPK;
    }
}
