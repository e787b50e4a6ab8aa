package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.db.model.ChatRoom;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.event.Chat.TalkLogEvent;
import kr.pelvomex.k_messenger.model.request.ReqTalk;
import kr.pelvomex.k_messenger.model.request.TalkLogOption;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.TalkLog;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.DateDeserializer;

/**
 * The room screen against the chat service as bound and authenticated: entering a stored room asks
 * for its talk log, shows it and marks it read; a text typed in a secret room reaches the service's
 * ACTION_REQ_TALK receiver and is encrypted there with the room key the screen set up.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomActivityTest {

    private static final long ROOM = 7;
    private static final long CREATED_AT = 1714557600000L;

    /** Connected and authenticated; keeps the requests instead of writing them to a socket. */
    public static class RecordingChattingService extends ChattingService {
        final List<TalkLogOption> talkLogRequests = new ArrayList<>();
        final List<long[]> readUpdates = new ArrayList<>();
        final List<ReqTalk> talks = new ArrayList<>();

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean isAuthSuccess() {
            return true;
        }

        @Override
        public void requestRoomInfo(long room) {
        }

        @Override
        public void requestTalkLog(long room, TalkLogOption option) {
            assertEquals(ROOM, room);
            talkLogRequests.add(option);
        }

        @Override
        public void requestTalkUpdateLastChat(long room, long chatKey, int remain) {
            readUpdates.add(new long[] {room, chatKey, remain});
        }

        @Override
        public void requestTalk(ReqTalk reqTalk, int roomType) {
            talks.add(reqTalk);
        }
    }

    private Application app;
    private RecordingChattingService service;
    private ActivityController<ChatRoomActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalSharedPreference.setEnterpriseId(app, 1);
        GlobalSharedPreference.setUserKey(app, 101);
        // created, so that its onCreate registers the ACTION_REQ_TALK receiver
        service = Robolectric.buildService(RecordingChattingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChattingService.class), service.new LocalBinder());
    }

    @After
    public void tearDown() {
        Host.resetStatics();
        controller.pause().stop().destroy();
    }

    private ChatRoomActivity enterRoom(int roomType) {
        ChatRoomDataHandler.insertRoom(app, new ChatRoom(ROOM, "|1|101|Alice Kim|1|102|Bob Lee|", roomType, 2,
                new Date(CREATED_AT), new Date(CREATED_AT), "", 0, 0, 0, 0, 1, ""));
        Intent intent = new Intent(app, ChatRoomActivity.class).putExtra("roomId", ROOM).putExtra("room_type", roomType);
        controller = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    @Test
    public void enteringARoomLoadsItsTalkLogAndMarksItRead() {
        ChatRoomActivity activity = enterRoom(1);

        // nothing stored yet: the newest page
        assertEquals(1, service.talkLogRequests.size());
        assertEquals(0, service.talkLogRequests.get(0).getChatId());
        assertFalse(service.talkLogRequests.get(0).isLowerpart());

        TalkLog talkLog = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create().fromJson(
                "{\"room\":7,\"chatList\":["
                        + "{\"chatId\":11,\"prevId\":0,\"filePrevId\":0,\"msg\":\"hello\",\"sender\":102,\"type\":1,\"userCount\":2,\"createdAt\":\"2024-05-01T10:00:00.000Z\"},"
                        + "{\"chatId\":12,\"prevId\":11,\"filePrevId\":0,\"msg\":\"hi\",\"sender\":101,\"type\":1,\"userCount\":2,\"createdAt\":\"2024-05-01T10:01:00.000Z\"}]}",
                TalkLog.class);
        EventBus.getDefault().post(new TalkLogEvent(talkLog));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ListView listView = (ListView) activity.findViewById(R.id.lv_chat_msg);
        // two chats and the footer
        assertEquals(3, listView.getAdapter().getCount());
        // the newest shown chat is read, nothing after it is left
        long[] read = service.readUpdates.get(service.readUpdates.size() - 1);
        assertEquals(ROOM, read[0]);
        assertEquals(12L, read[1]);
        assertEquals(0L, read[2]);
    }

    @Test
    public void textsInASecretRoomGoOutEncryptedWithTheRoomKey() throws Exception {
        ChatRoomActivity activity = enterRoom(2);
        // what another member derives from the same room
        int date = (int) (CREATED_AT / 1000);
        SecretKeySpec key = ChatCipherUtil.makeSecretKey(date, ROOM, 1);
        IvParameterSpec iv = ChatCipherUtil.makeSecretIV(date, ROOM, 1);

        EditText etMsg = (EditText) activity.findViewById(R.id.et_chat_msg);
        etMsg.setText("hello");
        activity.findViewById(R.id.btn_chat_send).performClick();
        String longText = Strings.repeat("a", 10001);
        etMsg.setText(longText);
        activity.findViewById(R.id.btn_chat_send).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(2, service.talks.size());
        ReqTalk text = service.talks.get(0);
        assertEquals(ChatData.TYPE_MESSAGE, text.getType());
        assertEquals("hello", new String(ChatCipherUtil.decrypt_AES256_CBC(key, iv, Base64.decode(text.getMsg(), Base64.NO_WRAP))));
        // the pending row that the server's answer is matched to
        assertTrue(ChatMsgDataHandler.hasUserChatPk(app, text.getUsrChatPK()));

        // a long text: a digest as msg, the whole text as body, read back as TextViewerActivity does
        ReqTalk longTalk = service.talks.get(1);
        assertEquals(ChatData.TYPE_LONG_MESSAGE, longTalk.getType());
        assertEquals(longText.substring(0, 200), new String(ChatCipherUtil.decrypt_AES256_CBC(key, iv, Base64.decode(longTalk.getMsg(), Base64.NO_WRAP))));
        byte[] body = ChatUtils.decompressByteString(Base64.decode(longTalk.getBody(), Base64.NO_WRAP));
        assertEquals(longText, new String(ChatCipherUtil.decrypt_AES256_CBC(key, iv, body)));
    }
}
