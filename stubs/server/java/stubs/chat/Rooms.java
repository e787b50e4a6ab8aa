package stubs.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.Directory;

import static stubs.chat.ChatServer.json;

/**
 * Stand-in for the product's chat server (not the product's code): the rooms and talks of the chat
 * stand-in, in memory. Chat ids are server-wide and grow, so they order the talks of every room.
 * A member's seat in a room keeps what the app's read counts need: startChatId (talks after it are
 * the member's), lastGetChatKey (last talk read), readHistory (read spans of earlier memberships).
 * Methods run under the ChatServer lock.
 */
final class Rooms {

    private static final int TYPE_SECRET_ROOM = 2, TALK_INVITE = 10, TALK_LEAVE = 11, TALK_FILE = 20, PAGE = 20;

    /** A talk as the app reads it (Chat.ChatData). */
    static final class Chat {
        long chatId, prevId, filePrevId, sender;
        String msg, createdAt;
        int type, userCount;
    }

    private static final class Seat {
        final Directory.Member member;
        boolean in = true;
        long startChatId, lastGetChatKey;
        final List<Map<String, Long>> readHistory = new ArrayList<>();
        int notiAllow = 1;
        String name = "";

        Seat(Directory.Member member, long start) {
            this.member = member;
            startChatId = lastGetChatKey = start;
        }
    }

    private static final class Room {
        long id, lastChatId, lastFileChatId, createdAt, updatedAt;
        int type;
        Chat title;
        final Map<Long, Seat> seats = new LinkedHashMap<>();
        final List<Chat> chats = new ArrayList<>();
        /** Bodies of long talks (type 2), served by 3032. */
        final Map<Long, String> bodies = new TreeMap<>();

        List<Seat> in() {
            List<Seat> in = new ArrayList<>();
            for (Seat seat : seats.values()) {
                if (seat.in) {
                    in.add(seat);
                }
            }
            return in;
        }
    }

    private final ChatServer server;
    private final Map<Long, Room> rooms = new LinkedHashMap<>();
    private long roomSeq, chatSeq;

    Rooms(ChatServer server) {
        this.server = server;
    }

    boolean handle(ChatServer.Conn conn, int cmd, JsonObject req) {
        Directory.Member me = conn.member;
        Room room = req.has("room") ? rooms.get(req.get("room").getAsLong()) : null;
        Seat seat = room == null ? null : room.seats.get(me.mKey);
        if (seat != null && !seat.in) {
            seat = null;
        }
        switch (cmd) {
            case 3005:
            case 3006: {
                List<Object> lists = new ArrayList<>(), unreads = new ArrayList<>();
                List<Room> mine = new ArrayList<>();
                for (Room r : rooms.values()) {
                    Seat s = r.seats.get(me.mKey);
                    if (s != null && s.in && (cmd == 3005 || r == room)) {
                        mine.add(r);
                    }
                }
                mine.sort(Comparator.comparingLong((Room r) -> r.updatedAt).reversed());
                for (Room r : mine) {
                    lists.add(roomJson(r, r.seats.get(me.mKey)));
                    unreads.add(Map.of("room", r.id, "unread", unread(r, r.seats.get(me.mKey))));
                }
                conn.send(cmd, 0, json("lists", lists, "unreads", unreads));
                return true;
            }
            case 3007: {
                List<Long> gone = new ArrayList<>();
                for (JsonElement id : req.getAsJsonArray("rooms")) {
                    Room r = rooms.get(id.getAsLong());
                    Seat s = r == null ? null : r.seats.get(me.mKey);
                    if (s == null || !s.in) {
                        gone.add(id.getAsLong());
                    }
                }
                conn.send(3007, 0, json("rooms", gone));
                return true;
            }
            case 3008:
                create(conn, req);
                return true;
            case 3013:
            case 3014:
            case 3009:
            case 3010:
            case 3011:
            case 3019:
            case 3020:
            case 3032:
            case 3033:
            case 3034:
                if (seat == null) {
                    conn.send(cmd, 1, null); // no such room, or not a member of it
                } else {
                    inRoom(conn, cmd, req, room, seat);
                }
                return true;
            default:
                return false;
        }
    }

    /** The requests on a room that the member is in. */
    private void inRoom(ChatServer.Conn conn, int cmd, JsonObject req, Room room, Seat seat) {
        switch (cmd) {
            case 3013:
                invite(room, seat.member, req);
                break;
            case 3014: {
                String leave = json("room", room.id, "outMember", seat.member.mKey);
                for (Seat s : room.in()) {
                    toSeat(s, 3014, leave);
                }
                seat.in = false;
                talk(room, seat.member, TALK_LEAVE, "|" + seat.member.mKey + "|", null, null);
                break;
            }
            case 3009: {
                List<Object> infos = new ArrayList<>();
                for (Seat s : room.seats.values()) {
                    infos.add(memberInfo(s));
                }
                conn.sendZipped(3009, json("room", room.id, "memberInfo", infos));
                break;
            }
            case 3010: {
                int type = req.get("type").getAsInt();
                String body = req.has("body") ? req.get("body").getAsString() : null;
                talk(room, seat.member, type, req.get("msg").getAsString(), req.get("usrChatPK").getAsString(), body);
                break;
            }
            case 3011:
            case 3034:
                conn.sendZipped(cmd, json("room", room.id, "chatList", page(room, seat, req, cmd == 3034)));
                break;
            case 3019: {
                long chatKey = Math.min(req.get("chatKey").getAsLong(), room.lastChatId);
                seat.lastGetChatKey = Math.max(seat.lastGetChatKey, chatKey);
                String read = json("room", room.id, "memberKey", seat.member.mKey, "chatKey", seat.lastGetChatKey,
                        "remain", unread(room, seat));
                for (Seat s : room.in()) {
                    toSeat(s, 3019, read);
                }
                break;
            }
            case 3020:
                seat.notiAllow = req.get("status").getAsInt();
                conn.send(3020, 0, json("room", room.id, "status", seat.notiAllow));
                break;
            case 3032: {
                String body = room.bodies.get(req.get("chatId").getAsLong());
                conn.send(3032, body == null ? 1 : 0, body == null ? null : json("body", body));
                break;
            }
            case 3033:
                seat.name = req.get("name").getAsString();
                conn.send(3033, 0, json("room", room.id, "name", seat.name));
                break;
        }
    }

    private void create(ChatServer.Conn conn, JsonObject req) {
        Directory.Member me = conn.member;
        int type = req.has("type") ? req.get("type").getAsInt() : 1;
        List<Directory.Member> members = new ArrayList<>();
        members.add(me);
        for (JsonElement invitee : req.getAsJsonArray("members")) {
            Directory.Member member = server.directory.member(invitee.getAsJsonObject().get("key").getAsLong());
            if (member != null && !members.contains(member)) {
                members.add(member);
            }
        }
        Room room = null;
        if (members.size() == 2) { // a 1:1 room of the same type that both are still in is reused
            for (Room r : rooms.values()) {
                if (r.type == type && r.seats.size() == 2 && r.in().size() == 2
                        && r.seats.containsKey(members.get(0).mKey) && r.seats.containsKey(members.get(1).mKey)) {
                    room = r;
                }
            }
        }
        if (room == null) {
            room = new Room();
            room.id = ++roomSeq;
            room.type = type;
            room.createdAt = room.updatedAt = System.currentTimeMillis();
            for (Directory.Member member : members) {
                room.seats.put(member.mKey, new Seat(member, 0));
            }
            rooms.put(room.id, room);
        }
        conn.send(3008, 0, json("lists", List.of(roomJson(room, room.seats.get(me.mKey)))));
    }

    private void invite(Room room, Directory.Member inviter, JsonObject req) {
        List<Object> added = new ArrayList<>();
        StringBuilder keys = new StringBuilder("|");
        for (JsonElement invitee : req.getAsJsonArray("inviteMember")) {
            Directory.Member member = server.directory.member(invitee.getAsJsonObject().get("key").getAsLong());
            Seat seat = member == null ? null : room.seats.get(member.mKey);
            if (member == null || seat != null && seat.in) {
                continue;
            }
            if (seat == null) {
                seat = new Seat(member, room.lastChatId);
                room.seats.put(member.mKey, seat);
            } else { // back in the room: the earlier membership's reads stay as a span
                seat.readHistory.add(Map.of("s", seat.startChatId, "e", seat.lastGetChatKey));
                seat.in = true;
                seat.startChatId = seat.lastGetChatKey = room.lastChatId;
            }
            added.add(memberInfo(seat));
            keys.append(member.mKey).append('|');
        }
        if (added.isEmpty()) {
            return;
        }
        String invite = json("room", room.id, "memberInfo", added);
        for (Seat s : room.in()) {
            toSeat(s, 3013, invite);
        }
        talk(room, inviter, TALK_INVITE, keys.toString(), null, null);
    }

    /** Stores a talk and sends it to every member of the room, the sender included. */
    private void talk(Room room, Directory.Member sender, int type, String msg, String usrChatPK, String body) {
        Chat chat = new Chat();
        chat.chatId = ++chatSeq;
        chat.prevId = room.lastChatId;
        chat.filePrevId = room.lastFileChatId;
        chat.sender = sender.mKey;
        chat.msg = msg;
        chat.type = type;
        chat.userCount = room.in().size();
        long now = System.currentTimeMillis();
        chat.createdAt = ChatServer.date(now);
        room.chats.add(chat);
        room.lastChatId = chat.chatId;
        if (type == TALK_FILE) {
            room.lastFileChatId = chat.chatId;
        }
        if (type != TALK_INVITE && type != TALK_LEAVE) {
            room.title = chat;
            room.updatedAt = now;
        }
        if (body != null) {
            room.bodies.put(chat.chatId, body);
        }
        Seat own = room.seats.get(sender.mKey);
        if (own.in) {
            own.lastGetChatKey = chat.chatId;
        }
        // the app looks the talk up by usrChatPK (a null one fails its query): server talks get their own
        String talk = json("room", room.id, "chatData", chat, "sec", room.type == TYPE_SECRET_ROOM ? 1 : 0,
                "usrChatPK", usrChatPK != null ? usrChatPK : "server-" + chat.chatId);
        for (Seat s : room.in()) {
            toSeat(s, 3010, talk);
        }
    }

    /** 3011 / 3034 option {chatId, limit, lowerpart}: older than chatId, or newer with lowerpart; newest without chatId. */
    private List<Chat> page(Room room, Seat seat, JsonObject req, boolean filesOnly) {
        JsonObject option = req.has("option") ? req.getAsJsonObject("option") : new JsonObject();
        long chatId = option.has("chatId") ? option.get("chatId").getAsLong() : 0;
        int limit = option.has("limit") && option.get("limit").getAsInt() > 0 ? option.get("limit").getAsInt() : PAGE;
        boolean newer = chatId > 0 && option.has("lowerpart") && option.get("lowerpart").getAsBoolean();
        List<Chat> chats = new ArrayList<>();
        for (Chat chat : room.chats) {
            if (chat.chatId > seat.startChatId && (!filesOnly || chat.type == TALK_FILE)
                    && (chatId <= 0 || (newer ? chat.chatId > chatId : chat.chatId < chatId))) {
                chats.add(chat);
            }
        }
        return newer ? chats.subList(0, Math.min(limit, chats.size()))
                : chats.subList(Math.max(0, chats.size() - limit), chats.size());
    }

    /** Talks of others after the member's last read one, invites and leaves not counted. */
    private static int unread(Room room, Seat seat) {
        int unread = 0;
        for (Chat chat : room.chats) {
            if (chat.chatId > Math.max(seat.lastGetChatKey, seat.startChatId) && chat.sender != seat.member.mKey
                    && chat.type != TALK_INVITE && chat.type != TALK_LEAVE) {
                unread++;
            }
        }
        return unread;
    }

    private static Map<String, Object> roomJson(Room room, Seat seat) {
        StringBuilder members = new StringBuilder("|");
        for (Seat s : room.in()) {
            members.append(s.member.company.enterpriseId).append('|').append(s.member.mKey).append('|')
                    .append(s.member.name).append('|');
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("room", room.id);
        json.put("members", members.toString());
        json.put("type", room.type);
        json.put("totalMember", room.in().size());
        json.put("createdAt", ChatServer.date(room.createdAt));
        json.put("updatedAt", ChatServer.date(room.updatedAt));
        json.put("title", room.title == null ? "" : room.title.msg);
        json.put("logType", room.title == null ? 0 : room.title.type);
        json.put("titleChatId", room.title == null ? 0 : room.title.chatId);
        json.put("titleOwnerId", room.title == null ? 0 : room.title.sender);
        json.put("unread", unread(room, seat));
        json.put("notiAllow", seat.notiAllow);
        json.put("usrRoomName", seat.name);
        return json;
    }

    private static Map<String, Object> memberInfo(Seat seat) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("enterId", seat.member.company.enterpriseId);
        json.put("memberKey", seat.member.mKey);
        json.put("memberName", seat.member.name);
        json.put("isInMember", seat.in ? 1 : 0);
        json.put("readHistory", seat.readHistory);
        json.put("lastGetChatKey", seat.lastGetChatKey);
        json.put("startChatId", seat.startChatId);
        return json;
    }

    private void toSeat(Seat seat, int cmd, String json) {
        server.push(seat.member.mKey, cmd, json);
    }
}
