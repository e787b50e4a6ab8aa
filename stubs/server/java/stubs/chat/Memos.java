package stubs.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import stubs.Directory;

import static stubs.chat.ChatServer.json;

/**
 * Stand-in for the product's chat server (not the product's code): the memos (message box) of the
 * chat stand-in, in memory. A memo goes to its re and cc members when sent, or at its scheduleDate;
 * each member downloads the copies it has not seen with 1001. A read (1002) is told to the sender as
 * 1002 (its recv-status) and to the reader's devices as 1003 (its read-status). Reads, recalls (1009) and
 * cancelled schedules (1011) are numbered from one status sequence, which the app keeps as its
 * latest recv-status, read-status and schedule-send keys. Methods run under the ChatServer lock.
 */
final class Memos {

    private static final int PAGE = 50;

    private static final class Memo {
        int id;
        long logKey, sendDate, due;
        Directory.Member sender;
        final Set<Long> re = new LinkedHashSet<>(), cc = new LinkedHashSet<>();
        /** Recipient → the status key of its read. */
        final Map<Long, Integer> readBy = new LinkedHashMap<>();
        JsonObject request;
        boolean scheduled, delivered, recalled, cancelled;
    }

    /** A status record: a read by a recipient, a recall, or a cancelled schedule. */
    private static final class Status {
        final int key;
        final Memo memo;
        final long member;
        final long at = System.currentTimeMillis();

        Status(int key, Memo memo, long member) {
            this.key = key;
            this.memo = memo;
            this.member = member;
        }
    }

    private final ChatServer server;
    private final List<Memo> memos = new ArrayList<>();
    private final List<Status> reads = new ArrayList<>(), recalls = new ArrayList<>(), cancels = new ArrayList<>();
    private int memoSeq, statusSeq;

    Memos(ChatServer server) {
        this.server = server;
    }

    boolean handle(ChatServer.Conn conn, int cmd, JsonObject req) {
        Directory.Member me = conn.member;
        Memo memo = req.has("messageKey") ? memo(req.get("messageKey").getAsLong()) : null;
        switch (cmd) {
            case 1000:
                send(conn, req);
                return true;
            case 1001:
                download(conn, req);
                return true;
            case 1002:
                if (memo == null || !memo.re.contains(me.mKey) && !memo.cc.contains(me.mKey)) {
                    break;
                }
                Integer key = memo.readBy.get(me.mKey);
                if (key == null) {
                    key = ++statusSeq;
                    memo.readBy.put(me.mKey, key);
                    reads.add(new Status(key, memo, me.mKey));
                    server.push(memo.sender.mKey, 1002, json("recvStatusKey", key, "messageKey", memo.id, "memberKey", me.mKey));
                }
                // the reader's devices mark their copy read (1003 is the answer to 1002)
                server.push(me.mKey, 1003, json("messageKey", memo.id, "readKey", key));
                return true;
            case 1009:
                if (memo == null || memo.sender != me || memo.recalled) {
                    break;
                }
                memo.recalled = true;
                Status recall = new Status(++statusSeq, memo, me.mKey);
                recalls.add(recall);
                conn.send(1009, 0, json("messageKey", memo.id, "recoveryKey", recall.key, "type", 0));
                if (memo.delivered) {
                    for (long member : recipients(memo)) {
                        server.push(member, 1009, json("messageKey", memo.id, "recoveryKey", recall.key, "type", 1));
                    }
                }
                return true;
            case 1011:
                if (memo == null || memo.sender != me || memo.delivered || memo.cancelled) {
                    break;
                }
                memo.cancelled = true;
                Status cancel = new Status(++statusSeq, memo, me.mKey);
                cancels.add(cancel);
                conn.send(1011, 0, json("scheduleSendKey", cancel.key, "messageKey", memo.id));
                return true;
            default:
                return false;
        }
        conn.send(cmd, 1, null);
        return true;
    }

    private void send(ChatServer.Conn conn, JsonObject req) {
        Memo memo = new Memo();
        memo.id = ++memoSeq;
        memo.sender = conn.member;
        memo.logKey = req.get("logKey").getAsLong();
        memo.request = req;
        JsonObject recipient = req.getAsJsonObject("recipient");
        for (JsonElement key : recipient.getAsJsonArray("re")) {
            memo.re.add(key.getAsLong());
        }
        if (recipient.has("cc")) {
            for (JsonElement key : recipient.getAsJsonArray("cc")) {
                memo.cc.add(key.getAsLong());
            }
        }
        memo.sendDate = memo.due = System.currentTimeMillis();
        if (req.has("scheduleDate") && !req.get("scheduleDate").isJsonNull()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                memo.scheduled = true;
                memo.due = format.parse(req.get("scheduleDate").getAsString()).getTime();
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        memos.add(memo);
        conn.send(1000, 0, copy(memo, memo.sender.mKey, 0));
        server.schedule(() -> deliver(memo), memo.due - System.currentTimeMillis());
    }

    private void deliver(Memo memo) {
        if (memo.delivered || memo.cancelled || memo.recalled) {
            return;
        }
        memo.delivered = true;
        for (long member : recipients(memo)) {
            server.push(member, 1000, copy(memo, member, memo.re.contains(member) ? 1 : 2));
        }
    }

    /** 1001: the copies newer than latestMessageKey in pages with stillCount, then the newer statuses. */
    private void download(ChatServer.Conn conn, JsonObject req) {
        long me = conn.member.mKey;
        List<String> copies = new ArrayList<>();
        for (Memo memo : memos) {
            if (memo.id > req.get("latestMessageKey").getAsLong() && !memo.cancelled && !memo.recalled) {
                if (memo.sender.mKey == me) {
                    copies.add(copy(memo, me, 0));
                }
                if (memo.delivered && recipients(memo).contains(me)) {
                    copies.add(copy(memo, me, memo.re.contains(me) ? 1 : 2));
                }
            }
        }
        int sent = 0;
        do {
            List<String> page = copies.subList(sent, Math.min(copies.size(), sent + PAGE));
            sent += page.size();
            conn.sendZipped(1001, "{\"stillCount\":" + (copies.size() - sent) + ",\"msg\":[" + String.join(",", page) + "]}");
        } while (sent < copies.size());

        long recvKey = req.get("latestRecvStatusKey").getAsLong();
        List<Object> recvStatus = new ArrayList<>(), readStatus = new ArrayList<>(), scheduleSendKey = new ArrayList<>();
        for (Status read : reads) {
            if (read.memo.sender.mKey == me && read.key > recvKey) {
                recvStatus.add(Map.of("recvIdentity", read.key, "msgIdentity", read.memo.id, "recvMember", read.member,
                        "recvDate", ChatServer.date(read.at)));
            }
            if (read.member == me && read.key > req.get("latestReadStatusKey").getAsLong()) {
                readStatus.add(Map.of("msgIdentity", read.memo.id, "readIdentity", read.key));
            }
        }
        for (Status cancel : cancels) {
            if (cancel.member == me && cancel.key > req.get("latestScheduleSendKey").getAsLong()) {
                scheduleSendKey.add(Map.of("sKey", cancel.key, "mKey", cancel.memo.id));
            }
        }
        if (!recvStatus.isEmpty()) {
            conn.sendZipped(1001, json("recvStatus", recvStatus));
        }
        if (!scheduleSendKey.isEmpty()) {
            conn.sendZipped(1001, json("scheduleSendKey", scheduleSendKey));
        }
        if (!readStatus.isEmpty()) {
            conn.sendZipped(1001, json("readStatus", readStatus));
        }
        // recalls of delivered memos that this recipient has not been told of
        for (Status recall : recalls) {
            if (recall.key > recvKey && recall.memo.delivered && recipients(recall.memo).contains(me)) {
                conn.send(1009, 0, json("messageKey", recall.memo.id, "recoveryKey", recall.key, "type", 1));
            }
        }
    }

    private Memo memo(long id) {
        for (Memo memo : memos) {
            if (memo.id == id) {
                return memo;
            }
        }
        return null;
    }

    private static Set<Long> recipients(Memo memo) {
        Set<Long> all = new LinkedHashSet<>(memo.re);
        all.addAll(memo.cc);
        return all;
    }

    private List<Map<String, Object>> names(Set<Long> keys) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (long key : keys) {
            Directory.Member member = server.directory.member(key);
            list.add(Map.of("k", key, "i", member == null ? "" : member.id, "n", member == null ? "" : member.name));
        }
        return list;
    }

    /** The copy of a memo for one member (ResMessage): recipientType 0 for the sender's copy, 1 re, 2 cc. */
    private String copy(Memo memo, long viewer, int recipientType) {
        JsonObject req = memo.request;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("logKey", recipientType == 0 ? memo.logKey : 0);
        json.put("senderIdentity", memo.sender.mKey);
        json.put("title", text(req, "title"));
        json.put("message", text(req, "message"));
        json.put("text", text(req, "text"));
        if (req.has("fileHost")) {
            json.put("fileHost", text(req, "fileHost"));
            json.put("fileSessionId", req.get("fileSessionId").getAsInt());
            json.put("filePath", req.get("filePath"));
        }
        if (recipientType == 0 && memo.scheduled) {
            json.put("scheduleDate", text(req, "scheduleDate"));
        }
        json.put("enterKey", memo.sender.company.enterpriseId);
        json.put("msgIdentity", memo.id);
        json.put("recipientType", recipientType);
        json.put("senderId", memo.sender.id);
        json.put("senderName", memo.sender.name);
        json.put("sendDate", ChatServer.date(recipientType == 0 ? memo.sendDate : memo.due));
        json.put("type", 0);
        json.put("linkURL", "");
        json.put("isRead", (recipientType == 0 ? !memo.readBy.isEmpty() : memo.readBy.containsKey(viewer)) ? 1 : 0);
        json.put("recipient", Map.of("re", names(memo.re), "cc", names(memo.cc)));
        return ChatServer.GSON.toJson(json);
    }

    private static String text(JsonObject req, String key) {
        return req.has(key) && !req.get(key).isJsonNull() ? req.get(key).getAsString() : "";
    }
}
