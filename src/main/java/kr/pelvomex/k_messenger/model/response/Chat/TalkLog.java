/*
 * Pairs a room id with one page of that room's chats as a list of ChatData.
 */
package kr.pelvomex.k_messenger.model.response.Chat;

import java.util.List;

/**
 * A page of a room's chats (3011).
 */
public class TalkLog {
    private long room;
    private List<ChatData> chatList;

    public long getRoom() {
        return room;
    }

    public List<ChatData> getChatList() {
        return chatList;
    }
}
