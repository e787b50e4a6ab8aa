package kr.pelvomex.k_messenger.model.response.Chat;

import java.util.List;

/**
 * A page of a room's file chats (3034).
 */
public class FileLog {
    private long room;
    private List<ChatData> chatList;

    public long getRoom() {
        return room;
    }

    public List<ChatData> getChatList() {
        return chatList;
    }
}
