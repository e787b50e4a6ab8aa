/*
 * Feeds the chat server's frames through an EmbeddedChannel running PacketDecoder and
 * ChatChannelHandler, then reads the events the handler posts on the default EventBus.
 * exchangeKeys must run first. It answers the opening 3000 frame, then decrypts the app's reply
 * with the RSA private key to learn the session key and IV used by every later receive. Each
 * receive idles the main looper so queued work runs before event() looks up its result. event()
 * removes what it returns, so a later lookup cannot pick up an older event.
 */
package kr.pelvomex.k_messenger.socket.chat.packet;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.greenrobot.event.EventBus;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.event.Chat.GetMemberInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomListEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkLogEvent;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfoDetail;
import kr.pelvomex.k_messenger.model.response.Chat.Room;
import kr.pelvomex.k_messenger.model.response.Chat.Talk;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.MemberInfoService;

import stubs.StandIns;

/**
 * The chat server's JSON of each core kind, fed as frames through the socket's decoder and handler after
 * the key exchange, comes out as the model the app's screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatChannelHandlerTest {

    /**
     * Holds the events collected by onEvent in arrival order; event() takes items out of it.
     */
    private final List<Object> events = new ArrayList<>();
    private EmbeddedChannel channel;
    /**
     * Set by exchangeKeys and null until it has run, so receive depends on that call.
     */
    private byte[] key, iv;

    /** Subscribes to everything the handler posts. */
    public void onEvent(Object event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        Host.resetStatics();
    }

    @Test
    public void serverJsonOfEachCoreKindIsReadIntoTheModel() throws Exception {
        GlobalSharedPreference.setUserKey(RuntimeEnvironment.getApplication(), 101);
        // Registers before the key exchange so nothing posted during it is missed. This EventBus
        // finds the subscriber method by its name, onEvent.
        EventBus.getDefault().register(this);
        exchangeKeys();

        // Room 7 has unread 0 in lists but 3 in unreads, and the model reports 3, so the unreads
        // entry is the one that counts.
        receive(3005, false, "{\"lists\":[{\"room\":7,\"members\":\"|1|101|Alice Kim|1|102|Bob Lee|\",\"type\":2,\"totalMember\":2,"
                + "\"createdAt\":\"2026-05-01T10:00:00.000Z\",\"updatedAt\":\"2026-05-02T11:30:00.000Z\",\"title\":\"hi\",\"logType\":1,"
                + "\"titleChatId\":12,\"titleOwnerId\":102,\"unread\":0,\"notiAllow\":1,\"usrRoomName\":\"Plans\"}],"
                + "\"unreads\":[{\"room\":7,\"unread\":3}]}");
        Room room = this.<RoomListEvent>event(RoomListEvent.class).getRoomList().get(0);
        assertEquals(7, room.getRoom());
        assertEquals(2, room.getType());
        assertEquals("|1|101|Alice Kim|1|102|Bob Lee|", room.getMembers());
        // The expected milliseconds are the instant in the createdAt string, read as UTC because
        // of its trailing Z.
        assertEquals(1777629600000L, room.getCreatedAt().getTime());
        assertEquals("Plans", room.getUsrRoomName());
        assertEquals(3, room.getUnread());

        // The msg contains escaped quotes, so the assertion checks that JSON unescaping gives back
        // the quotes exactly.
        receive(3010, false, "{\"room\":7,\"sec\":1,\"usrChatPK\":\"pk-1\",\"chatData\":{\"chatId\":13,\"prevId\":12,\"filePrevId\":0,"
                + "\"sender\":101,\"msg\":\"it's \\\"here\\\"\",\"type\":1,\"userCount\":2,\"createdAt\":\"2026-05-02T11:31:00.000Z\"}}");
        Talk talk = this.<TalkEvent>event(TalkEvent.class).getTalk();
        assertEquals(7, talk.getRoom());
        assertEquals(1, talk.getSec());
        assertEquals("pk-1", talk.getUsrChatPK());
        // Talk 13 is one minute after talk 12: 1777721460000 − 1777721400000 = 60000 ms.
        assertChat(talk.getChatData(), 13, 12, 101, "it's \"here\"", 1777721460000L);

        // This kind is sent zipped, so receive deflates the JSON and the decoder must inflate it
        // before parsing.
        receive(3011, true, "{\"room\":7,\"chatList\":[{\"chatId\":11,\"prevId\":0,\"filePrevId\":0,\"sender\":102,\"msg\":\"first\","
                + "\"type\":1,\"userCount\":2,\"createdAt\":\"2026-05-01T10:00:00.000Z\"},{\"chatId\":12,\"prevId\":11,\"filePrevId\":0,"
                + "\"sender\":101,\"msg\":\"hi\",\"type\":1,\"userCount\":2,\"createdAt\":\"2026-05-02T11:30:00.000Z\"}]}");
        List<ChatData> log = this.<TalkLogEvent>event(TalkLogEvent.class).getTalkLog().getChatList();
        assertEquals(2, log.size());
        // The list keeps server order, so index 0 is the older talk 11.
        assertChat(log.get(0), 11, 0, 102, "first", 1777629600000L);
        assertChat(log.get(1), 12, 11, 101, "hi", 1777721400000L);

        // Member 102 has a readHistory range from s 0 to e 11, which covers talk 11, and a
        // startChatId of 12.
        receive(3009, true, "{\"room\":7,\"memberInfo\":[{\"enterId\":1,\"memberKey\":101,\"memberName\":\"Alice Kim\",\"isInMember\":1,"
                + "\"readHistory\":[],\"lastGetChatKey\":13,\"startChatId\":0},{\"enterId\":1,\"memberKey\":102,\"memberName\":\"Bob Lee\","
                + "\"isInMember\":1,\"readHistory\":[{\"s\":0,\"e\":11}],\"lastGetChatKey\":12,\"startChatId\":12}]}");
        List<MemberInfo> members = this.<RoomInfoEvent>event(RoomInfoEvent.class).getRoomInfo().getMemberInfo();
        MemberInfo bob = members.get(1);
        assertEquals(102, bob.getMemberKey());
        assertEquals("Bob Lee", bob.getMemberName());
        assertEquals(1, bob.getIsInMember());
        assertEquals(11, bob.getReadHistory().get(0).getE());
        assertEquals(12, bob.getStartChatId());
        // the read counts drawn from it: bob read talk 11 in an earlier membership, 12 is before his current one
        // and he has not read 13 yet
        HashMap<Long, MemberInfo> byKey = new HashMap<>();
        // Keyed by member key, which is the form getReadCount takes.
        for (MemberInfo member : members) {
            byKey.put(member.getMemberKey(), member);
        }
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(MemberInfoService.getReadCount(11, byKey),
                MemberInfoService.getReadCount(12, byKey), MemberInfoService.getReadCount(13, byKey)));

        // Not zipped; the plain JSON becomes a MemberInfoDetail, and its five fields are compared
        // as one list.
        receive(3015, false, "{\"memberKey\":102,\"name\":\"Bob Lee\",\"cell\":\"010-1111-0102\",\"office\":\"02-555-0102\",\"email\":\"bob@pelvomex.example\"}");
        MemberInfoDetail detail = this.<GetMemberInfoEvent>event(GetMemberInfoEvent.class).getMemberInfo();
        assertEquals(Arrays.asList(102L, "Bob Lee", "010-1111-0102", "02-555-0102", "bob@pelvomex.example"),
                Arrays.asList(detail.getMemberKey(), detail.getName(), detail.getCell(), detail.getOffice(), detail.getEmail()));
    }

    /**
     * Comparing two lists shows every mismatched field in one failure. Every talk in these frames
     * is expected to have type 1.
     */
    private static void assertChat(ChatData chat, long chatId, long prevId, long sender, String msg, long createdAt) {
        assertEquals(Arrays.asList(chatId, prevId, sender, msg, 1, createdAt),
                Arrays.asList(chat.getChatId(), chat.getPrevId(), chat.getSender(), chat.getMsg(), chat.getType(), chat.getCreatedAt().getTime()));
    }

    @SuppressWarnings("unchecked")
    private <T> T event(Class<T> type) {
        // Returns the first event of the given type and removes it. The method returns right after
        // the remove, so the list is not changed during iteration.
        for (Object event : events) {
            if (type.isInstance(event)) {
                events.remove(event);
                return (T) event;
            }
        }
        // Includes the remaining events in the message so a failure shows what did arrive.
        throw new AssertionError("no " + type.getSimpleName() + " in " + events);
    }

    /** 3000 with the server's RSA key under the all-zero AES key; the app's 3001 answer carries its session key. */
    private void exchangeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With a 2048-bit key, the app's PKCS1 reply is one 256-byte block, which is why the
        // doFinal below reads exactly 256 bytes.
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        channel = new EmbeddedChannel(new PacketDecoder(), new ChatChannelHandler());
        // The public key is sent as ASCII hex of its encoded form, with its length in front as a
        // 4-byte int.
        byte[] hex = ByteBufUtil.hexDump(rsa.getPublic().getEncoded()).getBytes(StandardCharsets.US_ASCII);
        // The same fixed key and IV are used below to decrypt the app's answer.
        frame(3000, aes(Cipher.ENCRYPT_MODE, new byte[32], new byte[16],
                ByteBufUtil.getBytes(Unpooled.buffer().writeInt(hex.length).writeBytes(hex))));
        // The handler answers while the inbound write is processed, so its reply is already queued
        // on the embedded channel.
        ByteBuf answer = channel.readOutbound();
        // Skips a 20-byte header, the same size frame() writes: five 4-byte ints (length, cmd and
        // three zeros).
        byte[] body = ByteBufUtil.getBytes(answer, 20, answer.readableBytes() - 20);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        // Removes the AES layer first, then decrypts the first 256 bytes as one RSA block. The
        // plaintext holds 32 key bytes followed by 16 IV bytes, 48 in all.
        byte[] keyAndIv = cipher.doFinal(aes(Cipher.DECRYPT_MODE, new byte[32], new byte[16], body), 0, 256);
        key = Arrays.copyOfRange(keyAndIv, 0, 32);
        iv = Arrays.copyOfRange(keyAndIv, 32, 48);
    }

    /** A server packet: the JSON (deflated for the kinds the server zips) and the one byte the app drops, under the session key. */
    private void receive(int cmd, boolean zipped, String json) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        if (zipped) {
            data = StandIns.deflate(data);
        }
        // Arrays.copyOf pads with a zero byte. For example, a 10-byte payload becomes 11 bytes,
        // which PKCS5 pads to 16 when encrypted.
        frame(cmd, aes(Cipher.ENCRYPT_MODE, key, iv, Arrays.copyOf(data, data.length + 1)));
        // Runs what the handler queued on the main looper, so its events are in the list before
        // the assertions.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void frame(int cmd, byte[] body) {
        // The length field counts the four ints after it plus the body, but not itself. For
        // example, a 32-byte body gives a length of 48 and a frame of 52 bytes.
        channel.writeInbound(Unpooled.buffer().writeInt(16 + body.length).writeInt(cmd).writeInt(0).writeInt(0).writeInt(0).writeBytes(body));
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // CBC with PKCS5 padding always pads to a multiple of 16 bytes, and the 32-byte session
        // key selects AES-256.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
