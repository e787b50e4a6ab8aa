/*
 * Receives every packet from the chat socket, decrypts its body and branches on the protocol
 * number. Each server reply becomes local database writes, stored preference keys, notifications
 * or EventBus events for the UI. A handshake has to come first. Until a session key exists, bodies
 * are decrypted with a temporary key and IV. The public-key packet makes the handler create a
 * random AES key and IV, send them to the server and use them for every later body, after which
 * the auth exchange stores the session id and key and starts a periodic heartbeat on the channel's
 * executor.
 */
package kr.pelvomex.k_messenger.socket.chat.packet;

import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.SecretKeyData;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.ChatMsg;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.MessageDataHandler;
import kr.pelvomex.k_messenger.event.Chat.ConnectionDeviceEvent;
import kr.pelvomex.k_messenger.event.Chat.CreateRoomEvent;
import kr.pelvomex.k_messenger.event.Chat.EnterNotifyEvent;
import kr.pelvomex.k_messenger.event.Chat.EraserRoomSyncEvent;
import kr.pelvomex.k_messenger.event.Chat.FavoritesEvent;
import kr.pelvomex.k_messenger.event.Chat.FileLogEvent;
import kr.pelvomex.k_messenger.event.Chat.GetMemberInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.LongMsgEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageListEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageLogEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageMaxCheckEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageScheduledDelEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageUploadEvent;
import kr.pelvomex.k_messenger.event.Chat.MobileAlarmSettingEvent;
import kr.pelvomex.k_messenger.event.Chat.MsgRemainCountEvent;
import kr.pelvomex.k_messenger.event.Chat.NickNameChangeEvent;
import kr.pelvomex.k_messenger.event.Chat.PresenceEvent;
import kr.pelvomex.k_messenger.event.Chat.RefreshGroupMapEvent;
import kr.pelvomex.k_messenger.event.Chat.RefreshProfileImage;
import kr.pelvomex.k_messenger.event.Chat.RequestRoomListIndividual;
import kr.pelvomex.k_messenger.event.Chat.RoomInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomInviteEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomLeaveEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomListEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomListIndividualEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomNameChangeEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomNotiEvent;
import kr.pelvomex.k_messenger.event.Chat.SchoolAccountUnlinkEvent;
import kr.pelvomex.k_messenger.event.Chat.ServiceRenewalEvent;
import kr.pelvomex.k_messenger.event.Chat.SetMemberInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkLogEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkUpdateLastChatEvent;
import kr.pelvomex.k_messenger.event.Chat.UsrNameChangeEvent;
import kr.pelvomex.k_messenger.event.RefreshTabEvent;
import kr.pelvomex.k_messenger.model.request.Auth;
import kr.pelvomex.k_messenger.model.response.Chat.AuthResult;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.ConnectionDevice;
import kr.pelvomex.k_messenger.model.response.Chat.Favorites;
import kr.pelvomex.k_messenger.model.response.Chat.FileLog;
import kr.pelvomex.k_messenger.model.response.Chat.LongMsg;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfoDetail;
import kr.pelvomex.k_messenger.model.response.Chat.NickNameChange;
import kr.pelvomex.k_messenger.model.response.Chat.Room;
import kr.pelvomex.k_messenger.model.response.Chat.RoomInfo;
import kr.pelvomex.k_messenger.model.response.Chat.RoomInvite;
import kr.pelvomex.k_messenger.model.response.Chat.RoomLeave;
import kr.pelvomex.k_messenger.model.response.Chat.RoomNameChange;
import kr.pelvomex.k_messenger.model.response.Chat.RoomNotiState;
import kr.pelvomex.k_messenger.model.response.Chat.SchoolAccountUnlink;
import kr.pelvomex.k_messenger.model.response.Chat.Talk;
import kr.pelvomex.k_messenger.model.response.Chat.TalkLog;
import kr.pelvomex.k_messenger.model.response.Chat.TalkUpdateLastChat;
import kr.pelvomex.k_messenger.model.response.Chat.Unread;
import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;
import kr.pelvomex.k_messenger.model.response.MsgReadStatus;
import kr.pelvomex.k_messenger.model.response.MsgRecvStatus;
import kr.pelvomex.k_messenger.model.response.MsgScheduleSendKey;
import kr.pelvomex.k_messenger.model.response.ResMessage;
import kr.pelvomex.k_messenger.notification.CoolchatNotiManager;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.DateDeserializer;
import kr.pelvomex.k_messenger.util.StringDeserializer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 소켓 채널 handler
 *
 */
public class ChatChannelHandler extends ChannelInboundHandlerAdapter {

    private final static String TAG = "ChatChannelHandler";

    /**
     * Session AES key and IV, created when the public-key packet arrives. While the key is
     * non-null every incoming body is decrypted with this pair. Setting the key back to null on
     * unregister returns decryption to the temporary pair, so a reconnect repeats the handshake.
     */
    private SecretKeySpec randomSecretKey;
    private IvParameterSpec randomIV;

    /**
     * Temporary key and IV, fetched afresh from ChatCipherUtil for each packet read before the
     * session key exists. They are kept in fields because the key-exchange reply built in the
     * public-key case needs the same pair.
     */
    private SecretKeySpec tempKey;
    private IvParameterSpec tempIV;

    /**
     * Runs when the channel leaves its event loop. It clears the stored socket session id and the
     * session key so the next channel starts in the handshake phase. The IV field is left in
     * place, but the next public-key packet overwrites it together with the key.
     */
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        LocalDataManager.setMemSocketSessionId(null);

        Log.d(TAG, "channelUnregistered: ");
        this.randomSecretKey = null;
        super.channelUnregistered(ctx);
    }

    /**
     * Reads the protocol number from the raw header, decrypts the body, then handles the packet in
     * the switch and finally forwards the original packet down the pipeline. An exception thrown
     * from any case goes to Netty's exception path, which reaches exceptionCaught below and closes
     * the channel. Cases that fail the header result check mostly just log and fall through to the
     * forward.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
        ByteBuf packetBuf = (ByteBuf) packet;
        // The protocol is read before the try block, so it is known even when header or body
        // extraction throws.
        int protocol = ChatPacketHelper.getProtocol(packetBuf);
        Log.d(TAG, "channelRead: protocol=" + protocol);

        // Both buffers stay null until extraction succeeds. With a nonzero code on the size
        // exception, the handler continues to the switch with whichever of them was set before the
        // throw.
        ByteBuf bodyBuf = null;
        ByteBuf headerBuf = null;

        try {
            headerBuf = ChatPacketHelper.getHeaderData(packetBuf);

            // The entire body is AES-encrypted; only the header is read in the clear.
            byte[] encryptedUserData = ChatPacketHelper.getBodyDataToByteArray(packetBuf);

            // A null session key means no public-key packet has been handled on this channel yet.
            // That is true for the first packet and after every unregister.
            if (this.randomSecretKey == null) {
                // The temporary pair is kept in fields because the public-key case passes it into
                // the key-exchange packet.
                this.tempKey = ChatCipherUtil.makeTempKey();
                this.tempIV = ChatCipherUtil.makeTempIV();

                byte[] decodedBytes = ChatCipherUtil.decrypt_AES256_CBC(this.tempKey, this.tempIV, encryptedUserData);
                // wrappedBuffer wraps the decrypted array without copying it. The result is what
                // the case handlers parse lengths and JSON from.
                bodyBuf = Unpooled.wrappedBuffer(decodedBytes);
            } else {
                // After the key exchange the server must encrypt with the pair this client
                // generated, or decryption here fails and the exception closes the channel.
                byte[] decodedBytes = ChatCipherUtil.decrypt_AES256_CBC(this.randomSecretKey, this.randomIV, encryptedUserData);

                bodyBuf = Unpooled.wrappedBuffer(decodedBytes);
            }

        } catch (ChatPacketHelper.NotEnoughPacketSizeException e) {
            // Error code 0 means the packet is not complete yet. The packet is logged and dropped,
            // and the early return also skips the forward at the end of the method.
            if (e.getErrCode() == 0) {
                Log.w(TAG, "channelRead: NotEnoughPacketSizeException = " + e.getMessage());
                return;
            }
        }

        // Only the auth-result case assigns this instance; the other cases build their own Gson or
        // GsonBuilder.
        Gson gson = null;
        switch (protocol) {
            // The decrypted body holds a length followed by the server's public key as hex text.
            // The hex is turned back into X.509 DER bytes and parsed as an RSA public key.
            case ChatPacket._NET_PUBKEY: {
                int pubKeyLen = ChatPacketHelper.getPublicKeySize(bodyBuf);

                byte[] pubKeyBinary = ChatPacketHelper.getPublicKeyBinary(bodyBuf, pubKeyLen);
                String pubKeyStr = new String(pubKeyBinary, Charset.forName("UTF-8"));
                RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(ChatCipherUtil.hexToByteArray(pubKeyStr)));

                // 실제 메시지 전달에 사용할 AES 키를 만들고 서버에 전달한다.
                this.randomSecretKey = ChatCipherUtil.makeRandomKey();
                // Key and IV are both assigned before the write below. The very next read already
                // takes the session-key branch above.
                this.randomIV = ChatCipherUtil.makeRandomIV();

                // Sends the new AES key and IV to the server, built with the server's RSA key and
                // the temporary pair. From here on both sides must use the new pair.
                ctx.writeAndFlush(ChatCipherUtil.makePacket_NET_AESKEY(publicKey, this.randomSecretKey, this.randomIV, this.tempKey, this.tempIV));

                break;
            }
            // The server's acknowledgement of the AES key needs no client action.
            case ChatPacket._NET_AESKEY:
                break;
            // Reply to a HeartbeatTask ping; it is only logged.
            case ChatPacket._NET_HEARTBEAT:
                Log.d(TAG, "messageReceived (line 127): pong");

                break;
            // The server asks for credentials. The reply is a JSON object built from the stored
            // auth data and encrypted with the session key, so the public-key case must have run
            // first on this channel.
            case ChatPacket._NET_AUTH: {
                Log.d(TAG, "channelRead: _NET_AUTH");

                Auth authData = LocalDataManager.getAuthData();
                JSONObject userData = new JSONObject();

                userData.put("deviceType", authData.getDeviceType());
                userData.put("name", CommonUtils.getDeviceName());
                userData.put("enterpriseCode", authData.getEnterpriseCode());
                userData.put("memberID", authData.getMemberID());
                userData.put("password", authData.getPassword());
                // Address, local IP and client version are sent only when an address has been
                // stored.
                if (LocalDataManager.getAddress() != null) {
                    userData.put("address", LocalDataManager.getAddress());
                    userData.put("ip", CommonUtils.getIPAddress(true));
                    userData.put("version", CommonUtils.getClientVersion());
                }

                // 비밀번호는 로그에 남기지 않는다.
                JSONObject logData = new JSONObject(userData.toString());
                // The copy was made by serialising and reparsing userData, so removing the
                // password here leaves the object that is sent untouched.
                logData.remove("password");
                Log.d(TAG, "channelRead (line 203): request auth parameter = " + logData.toString());

                // The packet carries the full JSON, password included.
                ctx.writeAndFlush(ChatCipherUtil.makePacket_NET_AUTH(userData.toString(), this.randomSecretKey, this.randomIV));

                break;
            }
            case ChatPacket._NET_AUTH_RESULT: {
                Log.d(TAG, "channelRead: _NET_AUTH_RESULT");

                // isSuccess checks the header result code. Only code 0 lets the session state
                // below be stored.
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    gson = new Gson();
                    AuthResult authResult = gson.fromJson(userData, new TypeToken<AuthResult>() {
                    }.getType());

                    // The sid becomes the socket session id and also the map key for this
                    // channel's AES pair in LocalDataManager. Secret rooms use the same map, keyed
                    // by room number as text.
                    LocalDataManager.setMemSocketSessionId(authResult.getSid());

                    SecretKeyData secretKeyData = new SecretKeyData(this.randomSecretKey, this.randomIV);
                    LocalDataManager.putSecretKeyData(authResult.getSid(), secretKeyData);

                    // The server number and third-party flag are stored as the server returned
                    // them, for other parts of the app to read.
                    LocalDataManager.setServerNum(authResult.getServerNum());
                    LocalDataManager.setThirdParty(authResult.isThirdParty());

                    // heartbeat 에 설정된 값에다 80% 를 곱한다.
                    int interval = (int) (authResult.getHeartbeat() * 0.8);

                    // interval 초 주기로 heartbeat 작업을 실행한다.
                    HeartbeatTask heartbeat = new HeartbeatTask(ctx);
                    // Worked example: a heartbeat of 30 gives (int)(30 * 0.8) = 24, so the first
                    // ping goes after 24 seconds and each later ping 24 seconds after the previous
                    // run ends. The task runs on the channel's event loop. The returned future is
                    // not kept, so each auth result adds its own schedule.
                    ctx.executor().scheduleWithFixedDelay(heartbeat, interval, interval, TimeUnit.SECONDS);
                    Log.d(TAG, "messageReceived (line 158): heartbeat = " + interval);
                    Log.d(TAG, "messageReceived (line 158): auth success. connected");
                }

                break;
            }
            // The body has "lists" (rooms, with dates read by DateDeserializer) and "unreads"
            // (room number and count pairs). The counts are merged into the rooms before one
            // RoomListEvent carries the whole list.
            case ChatPacket._NET_ROOMLIST: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    JSONArray jArrRooms = jObject.getJSONArray("lists");
                    JSONArray jArrUnreads = jObject.getJSONArray("unreads");

                    List<Room> roomList = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer())
                            .create().fromJson(jArrRooms.toString(), new TypeToken<List<Room>>() {
                            }.getType());
                    List<Unread> unreadList = new GsonBuilder().create().fromJson(jArrUnreads.toString(), new TypeToken<List<Unread>>() {
                    }.getType());

                    // Example: unreads [{room:7, unread:3}] sets room 7 to 3. Rooms that do not
                    // appear in the map keep the unread value Gson gave them.
                    if (unreadList.size() > 0) {
                        Map<Long, Integer> unreadMap = new HashMap<>();
                        for (Unread unread : unreadList)
                            unreadMap.put(unread.getRoom(), unread.getUnread());

                        for (Room room : roomList) {
                            // The null check keeps rooms with no unread entry from being
                            // overwritten.
                            if (unreadMap.get(room.getRoom()) != null)
                                room.setUnread(unreadMap.get(room.getRoom()));
                        }
                    }

                    EventBus.getDefault().post(new RoomListEvent(roomList));
                }

                break;
            }
            // Same body shape as the full room list, requested for a single room. Only the first
            // room of the result is posted. An empty list is only logged.
            case ChatPacket._NET_ROOMLIST_INDIVIDUAL:
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    JSONArray jArrRooms = jObject.getJSONArray("lists");
                    JSONArray jArrUnreads = jObject.getJSONArray("unreads");

                    List<Room> roomList = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer())
                            .create().fromJson(jArrRooms.toString(), new TypeToken<List<Room>>() {
                            }.getType());
                    List<Unread> unreadList = new GsonBuilder().create().fromJson(jArrUnreads.toString(), new TypeToken<List<Unread>>() {
                    }.getType());

                    if (roomList.size() > 0) {
                        if (unreadList.size() > 0) {
                            Map<Long, Integer> unreadMap = new HashMap<>();
                            for (Unread unread : unreadList)
                                unreadMap.put(unread.getRoom(), unread.getUnread());
                            for (Room room : roomList) {
                                // Here the map lookup is assigned to every room without a presence
                                // check.
                                room.setUnread(unreadMap.get(room.getRoom()));
                            }
                        }
                        // Subscribers receive only index 0, even if the server sent more rooms.
                        EventBus.getDefault().post(new RoomListIndividualEvent(roomList.get(0)));
                    } else {
                        Log.d(TAG, "RoomListIndividual - There's no room ");
                    }
                }

                break;

            // The body's "rooms" array holds room numbers. They are parsed as longs and handed to
            // subscribers as the rooms to erase.
            case ChatPacket._NET_ERASER_ROOM_SYNC:
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    JSONArray jArrRooms = jObject.getJSONArray("rooms");

                    // 지울 방 번호 리스트
                    List<Long> dataList = new Gson().fromJson(jArrRooms.toString(), new TypeToken<List<Long>>() {
                    }.getType());

                    EventBus.getDefault().post(new EraserRoomSyncEvent(dataList));
                }

                break;
            // The body's "lists" array is parsed like a room list. Only its first element is
            // posted as the created room.
            case ChatPacket._NET_CREATE_ROOM:
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    JSONArray jArrRooms = jObject.getJSONArray("lists");

                    List<Room> roomList = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer())
                            .create().fromJson(jArrRooms.toString(), new TypeToken<List<Room>>() {
                            }.getType());
                    Log.d(TAG, " EVENT_CREATE_ROOM (line ): roomList = " + roomList.toString());

                    EventBus.getDefault().post(new CreateRoomEvent(roomList.get(0)));
                }

                break;

            // The room-info body is compressed. It is decompressed first and then decoded with the
            // platform default charset before JSON parsing.
            case ChatPacket._NET_ROOMINFO: {
                if (this.isSuccess(protocol, headerBuf)) {
                    byte[] userData = ChatUtils.decompressByteString(ChatPacketHelper.getUserDataToByteArray(bodyBuf));

                    RoomInfo roomInfo = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer())
                            .create().fromJson(new String(userData), new TypeToken<RoomInfo>() {
                            }.getType());
                    EventBus.getDefault().post(new RoomInfoEvent(roomInfo));
                }

                break;
            }
            // Handles one live chat message. The order of steps is notification, room bookkeeping,
            // TalkEvent, then updating the row this device stored when it sent the message.
            case ChatPacket._NET_TALK: {
                Log.d(TAG, "messageReceived (line 287): NET_TALK = 1");

                if (this.isSuccess(protocol, headerBuf)) {
                    // Stays true unless the user currently has this room open. In that case the
                    // stored unread count should not grow.
                    boolean increaseUnread = true;
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    // StringDeserializer is registered for every String field in addition to
                    // dates, the same as for the talk-log and file-log bodies.
                    Talk talk = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer())
                            .registerTypeAdapter(String.class, new StringDeserializer())
                            .create().fromJson(userData, new TypeToken<Talk>() {
                            }.getType());

                    Log.d(TAG, "channelRead (line 343): ChatData = " + talk.getChatData().toString());

                    // 알림을 띄워야할 때
                    notifyTalkMessage(talk);

                    long roomKey = talk.getRoom();
                    // An unknown room is not created here. A request event asks for that single
                    // room, and its reply arrives as the individual room-list case above.
                    if (!ChatRoomDataHandler.isRoomExist(GlobalApplication.INSTANCE, roomKey)) {
                        EventBus.getDefault().post(new RequestRoomListIndividual(talk.getRoom()));
                        Log.e(TAG, "channelRead (line 334): 방이 없음. IndividualRoom 요청");
                    } else {
                        // getInRoomKey is the room the user is viewing. Equality means the message
                        // is seen at once.
                        if (ChatUtils.getInRoomKey() == talk.getRoom()) {
                            increaseUnread = false;
                        }

                        // 대화방에서 초대 및 퇴장이 아닌 경우만 업데이트
                        if (talk.getChatData().getType() != ChatData.TYPE_INVITE && talk.getChatData().getType() != ChatData.TYPE_LEAVE) {
                            // Updates the room's stored last message and, when increaseUnread is
                            // true, its unread count.
                            ChatRoomDataHandler.updateRoomByTalk(GlobalApplication.INSTANCE, talk, increaseUnread);
                        }
                    }

                    // Posted whether or not the room exists locally. The same Talk object is later
                    // passed to updateChatMsg, which may replace its message text with the
                    // decrypted text.
                    EventBus.getDefault().post(new TalkEvent(talk));

                    // 메세지 보낼때 업데이트
                    updateChatMsg(talk);
                }

                break;
            }
            // The body is a compressed batch of past messages for one room. It is decompressed,
            // parsed with the date and string deserializers, and decrypted entry by entry before
            // being posted.
            case ChatPacket._NET_TALKLOG: {
                if (this.isSuccess(protocol, headerBuf)) {
                    byte[] userData = ChatUtils.decompressByteString(ChatPacketHelper.getUserDataToByteArray(bodyBuf));
                    TalkLog talk = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer())
                            .registerTypeAdapter(String.class, new StringDeserializer()).create().fromJson(new String(userData), new TypeToken<TalkLog>() {
                            }.getType());

                    // 암호화된 메세지인경우 복호화
                    for (ChatData chatData : talk.getChatList()) {
                        // Only message, long message, file and sticker entries are decrypted, and
                        // only when the stored room type is a secret room. Other types pass
                        // through unchanged.
                        if (ChatUtils.isSecretRoom(ChatRoomDataHandler.getRoomType(GlobalApplication.INSTANCE, talk.getRoom())) && (chatData.getType() == ChatData.TYPE_MESSAGE || chatData.getType() == ChatData.TYPE_LONG_MESSAGE || chatData.getType() == ChatData.TYPE_FILE || chatData.getType() == ChatData.TYPE_STICKER)) {
                            // Secret-room keys live in the same map as session keys, under the
                            // room number as a string.
                            SecretKeyData secretKeyData = LocalDataManager.getSecretKeyData(String.valueOf(talk.getRoom()));
                            try {
                                // The stored text is Base64 without line breaks, wrapping
                                // AES-256-CBC ciphertext.
                                byte[] decryptedBytes = ChatCipherUtil.decrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), Base64.decode(chatData.getMsg().getBytes(), Base64.NO_WRAP));
                                chatData.setMsg(new String(decryptedBytes));
                            } catch (Exception e) {
                                // On failure that entry keeps its encrypted text and the loop
                                // carries on with the rest.
                                Log.e("_NET_TALKLOG", "channelRead (line 386): Fail to decrypt message");
                                e.printStackTrace();
                            }
                        }
                    }

                    EventBus.getDefault().post(new TalkLogEvent(talk));
                }

                break;
            }
            // A presence change. The three fields are copied into a Presence object with no
            // lookup.
            case ChatPacket._NET_USR_STATUS: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    long enterId = jObject.getLong("enterId");
                    long memberKey = jObject.getLong("memberKey");
                    int status = jObject.getInt("status");
                    Presence presence = new Presence(enterId, memberKey, status);

                    EventBus.getDefault().post(new PresenceEvent(presence));
                }

                break;
            }
            // Nickname change, parsed by Gson straight into the response model and posted
            // unchanged.
            case ChatPacket._NET_NICKNAME_CHANGE: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    NickNameChange nickNameChange = new Gson().fromJson(userData, new TypeToken<NickNameChange>() {
                    }.getType());
                    EventBus.getDefault().post(new NickNameChangeEvent(nickNameChange));
                }

                break;
            }
            // The room's stored serialized member string gets the invited members added. It is
            // written back before the event is posted, so subscribers reading the database see the
            // new roster.
            case ChatPacket._NET_ROOMINVITE: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    RoomInvite roomInvite = new Gson().fromJson(userData, new TypeToken<RoomInvite>() {
                    }.getType());

                    // Reads the serialized member list kept in the local room row.
                    String currentMembers = ChatRoomDataHandler.getRoomMembers(GlobalApplication.INSTANCE, roomInvite.getRoom());
                    currentMembers = ChatUtils.bulkAddMemberToSerializedString(currentMembers, roomInvite.getMemberInfo());
                    ChatRoomDataHandler.updateRoomMembers(GlobalApplication.INSTANCE, roomInvite.getRoom(), currentMembers);

                    EventBus.getDefault().post(new RoomInviteEvent(roomInvite));
                }

                break;
            }
            // Removes the departing member from the room's stored member string, then posts the
            // leave event.
            case ChatPacket._NET_ROOMLEAVE: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    RoomLeave roomLeave = new Gson().fromJson(userData, new TypeToken<RoomLeave>() {
                    }.getType());

                    String currentMembers = ChatRoomDataHandler.getRoomMembers(GlobalApplication.INSTANCE, roomLeave.getRoom());
                    Member info = null;
                    String name = "";
                    try {
                        // The member's name comes from the local member table. If no row matches,
                        // get(0) throws on the empty list, the catch handles it and the name stays
                        // empty.
                        info = DatabaseHelper.getInstance().getMemberDao().queryForEq("key", roomLeave.getOutMember()).get(0);
                        name = info.getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The departing member is described by a MemberInfo built from 0, the member
                    // key and the looked-up name. The serialized string is matched against that.
                    currentMembers = ChatUtils.removeMemberToSerializedString(currentMembers, new MemberInfo(0L, roomLeave.getOutMember(), name));
                    ChatRoomDataHandler.updateRoomMembers(GlobalApplication.INSTANCE, roomLeave.getRoom(), currentMembers);

                    EventBus.getDefault().post(new RoomLeaveEvent(roomLeave));
                }

                break;
            }
            // Full member details, parsed by Gson and posted.
            case ChatPacket._NET_GET_MEMBERINFO: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    MemberInfoDetail memberInfo = new Gson().fromJson(userData, new TypeToken<MemberInfoDetail>() {
                    }.getType());
                    EventBus.getDefault().post(new GetMemberInfoEvent(memberInfo));
                }

                break;
            }
            // Only the member key is read from the reply and posted.
            case ChatPacket._NET_SET_MEMBERINFO: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    long memberKey = jObject.getLong("memberKey");
                    EventBus.getDefault().post(new SetMemberInfoEvent(memberKey));
                }

                break;
            }
            case ChatPacket._NET_SET_LAST_CONN_DEVICE: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    jObject.getInt("deviceType");
                    jObject.getString("sId");
                }

                break;
            }
            case ChatPacket._NET_GET_LAST_CONN_DEVICE: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    jObject.getInt("deviceType");
                    jObject.getInt("mobileCount");
                }

                break;
            }
            // The server's last-chat update for a room, posted as parsed.
            case ChatPacket._NET_TALK_UPDATE_LAST_CHAT: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    TalkUpdateLastChat talkUpdateLastChat = new Gson().fromJson(userData, new TypeToken<TalkUpdateLastChat>() {
                    }.getType());

                    EventBus.getDefault().post(new TalkUpdateLastChatEvent(talkUpdateLastChat));
                }

                break;
            }
            // A room's notification state (room number and status) is wrapped and posted.
            case ChatPacket._NET_ROOM_NOTI: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    long room = jObject.getLong("room");
                    int status = jObject.getInt("status");

                    EventBus.getDefault().post(new RoomNotiEvent(new RoomNotiState(room, status)));
                }

                break;
            }
            // Token registration result: success is only logged.
            case ChatPacket._NET_MOBILE_TOKEN_REG: {
                if (this.isSuccess(protocol, headerBuf)) {
                    Log.d(TAG, "messageReceived (line 450): Success register gcm");
                }

                break;
            }
            // Reads the mobile alarm status and preview setting as sent by the server.
            case ChatPacket._NET_GET_MOBILE_ALARM: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    int status = jObject.getInt("status");
                    int preview = jObject.getInt("preview");

                    EventBus.getDefault().post(new MobileAlarmSettingEvent(status, preview));
                }

                break;
            }
            // Setting the alarm returns no values. Success is posted with the event's success
            // status and a preview of 0.
            case ChatPacket._NET_SET_MOBILE_ALARM: {
                if (this.isSuccess(protocol, headerBuf)) {
                    EventBus.getDefault().post(new MobileAlarmSettingEvent(MobileAlarmSettingEvent.STATUS_SUCCESS, 0));
                }

                break;
            }
            // A title and notification id from the server, posted for the UI to show.
            case ChatPacket._NET_ENTER_NOTIFY: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    String title = jObject.getString("title");
                    int notiId = jObject.getInt("notiId");

                    EventBus.getDefault().post(new EnterNotifyEvent(title, notiId));
                }

                break;
            }
            // The enterId of the organisation whose group map changed is read as an int and
            // posted.
            case ChatPacket._NET_ORGANIZATION_RENEW: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    int enterId = jObject.getInt("enterId");

                    EventBus.getDefault().post(new RefreshGroupMapEvent(enterId));
                }

                break;
            }
            // Identifies whose profile image changed, by enterId and member key, both read as
            // ints.
            case ChatPacket._NET_REFRESH_PROFILEIMG: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    int enterId = jObject.getInt("enterId");
                    int memberKey = jObject.getInt("memberKey");

                    EventBus.getDefault().post(new RefreshProfileImage(enterId, memberKey));
                }

                break;
            }
            // The body is a bare JSON array of connected devices, parsed directly into a list.
            case ChatPacket._NET_CONNECTION_DEVICE: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    List<ConnectionDevice> list = new Gson().fromJson(userData, new TypeToken<List<ConnectionDevice>>() {
                    }.getType());
                    EventBus.getDefault().post(new ConnectionDeviceEvent(list));
                }

                break;
            }
            // Posted with no data; only the result code matters.
            case ChatPacket._NET_SERVICE_RENEWAL: {
                if (this.isSuccess(protocol, headerBuf)) {
                    EventBus.getDefault().post(new ServiceRenewalEvent());
                }

                break;
            }
            // Long message body. StringDeserializer is applied to its String fields before
            // posting.
            case ChatPacket._NET_LONGCHAT_BODY: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    LongMsg longMsg = new GsonBuilder().registerTypeAdapter(String.class, new StringDeserializer())
                            .create().fromJson(userData, new TypeToken<LongMsg>() {
                            }.getType());

                    Log.d(TAG, "channelRead (line 576): Long message = " + longMsg);

                    EventBus.getDefault().post(new LongMsgEvent(longMsg));
                }

                break;
            }
            // Room name change, parsed and logged before posting.
            case ChatPacket._NET_USR_ROOMNAME_CHANGE: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    RoomNameChange roomNameChange = new GsonBuilder().create().fromJson(userData, new TypeToken<RoomNameChange>() {
                    }.getType());

                    Log.d(TAG, "channelRead (line 578): roomNameChange = " + roomNameChange.toString());

                    EventBus.getDefault().post(new RoomNameChangeEvent(roomNameChange));
                }

                break;
            }
            // Same flow as the talk log, for file history. Only message, long message and file
            // entries are decrypted, not stickers. Unlike the other cases, failure still posts an
            // event, with a null payload.
            case ChatPacket._NET_FILE_TALKLOG: {
                if (this.isSuccess(protocol, headerBuf)) {
                    byte[] userData = ChatUtils.decompressByteString(ChatPacketHelper.getUserDataToByteArray(bodyBuf));
                    FileLog fileLog = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer())
                            .registerTypeAdapter(String.class, new StringDeserializer()).create().fromJson(new String(userData), new TypeToken<FileLog>() {
                            }.getType());

                    // 암호화된 메세지인경우 복호화
                    for (ChatData chatData : fileLog.getChatList()) {
                        if (ChatUtils.isSecretRoom(ChatRoomDataHandler.getRoomType(GlobalApplication.INSTANCE, fileLog.getRoom())) && (chatData.getType() == ChatData.TYPE_MESSAGE || chatData.getType() == ChatData.TYPE_LONG_MESSAGE || chatData.getType() == ChatData.TYPE_FILE)) {
                            SecretKeyData secretKeyData = LocalDataManager.getSecretKeyData(String.valueOf(fileLog.getRoom()));
                            try {
                                byte[] decryptedBytes = ChatCipherUtil.decrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), Base64.decode(chatData.getMsg().getBytes(), Base64.NO_WRAP));
                                chatData.setMsg(new String(decryptedBytes));
                            } catch (Exception e) {
                                Log.e("_NET_FILE_TALKLOG", "channelRead (line 386): Fail to decrypt message");
                                e.printStackTrace();
                            }
                        }
                    }

                    EventBus.getDefault().post(new FileLogEvent(fileLog));
                } else {
                    // Subscribers waiting for file history get a reply even when the server
                    // reports an error.
                    EventBus.getDefault().post(new FileLogEvent(null));
                }
                break;
            }
            // Favorites list, parsed, logged and posted.
            case ChatPacket._NET_FAVORITES: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    Favorites favorites = new GsonBuilder().create().fromJson(userData, new TypeToken<Favorites>() {
                    }.getType());

                    Log.d(TAG, "channelRead (line 643): favorites = " + favorites.toString());

                    EventBus.getDefault().post(new FavoritesEvent(favorites));
                }

                break;
            }
            // Account unlink details, parsed and posted.
            case ChatPacket._NET_SCHOOL_ACCOUNT_UNLINK: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    SchoolAccountUnlink unlink = new GsonBuilder().create().fromJson(userData, new TypeToken<SchoolAccountUnlink>() {
                    }.getType());
                    EventBus.getDefault().post(new SchoolAccountUnlinkEvent(unlink));
                }

                break;
            }
            // Outcome of marking a message as checked. Success stores the flag and leaves the case
            // at once. Result code 22 posts an upload event for the message key. On any
            // non-success path the body is then checked for a "max" field. Example: code 22 with
            // {"messageKey":5,"max":100} posts MessageUploadEvent(5) and then
            // MessageMaxCheckEvent(100).
            case ChatPacket._NET_MSG_CHECK: {
                Log.d(TAG, "channelRead- _NET_MSG_CHECK");
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    JSONObject jsonObject = new JSONObject(userData);

                    long messageKey = jsonObject.getLong("messageKey");
                    boolean isCheck = jsonObject.getBoolean("isCheck");

                    MessageDataHandler.checkStarMessage(GlobalApplication.INSTANCE, messageKey, isCheck);
                    // This break skips the "max" check below, so the limit is read only from
                    // non-success replies.
                    break;
                } else if (ChatPacketHelper.getResultCode(headerBuf) == 22) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    JSONObject jsonObject = new JSONObject(userData);

                    long messageKey = jsonObject.getLong("messageKey");

                    EventBus.getDefault().post(new MessageUploadEvent(messageKey));
                }

                // server max check 설정.
                JSONObject jsonObject = new JSONObject(ChatPacketHelper.getUserData(bodyBuf));
                // The body is parsed again here because each branch above parsed its own copy.
                if (jsonObject.has("max")) {
                    EventBus.getDefault().post(new MessageMaxCheckEvent(jsonObject.getInt("max")));
                }

                break;
            }
            // A successful upload marks the message as checked locally.
            case ChatPacket._NET_MSG_UPLOAD: {
                Log.d(TAG, "channelRead- _NET_MSG_UPLOAD");
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    JSONObject jsonObject = new JSONObject(userData);

                    long messageKey = jsonObject.getLong("messageKey");
                    MessageDataHandler.checkStarMessage(GlobalApplication.INSTANCE, messageKey, true);
                }

                break;
            }
            // Both the "recv" and "send" arrays hold message keys to un-check. They are read with
            // getInt although messageKey is read as a long in the cases above.
            case ChatPacket._NET_UNCHECKED_MSG_LIST: {
                Log.d(TAG, "channelRead- _NET_UNCHECKED_MSG_LIST");
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    JSONObject jsonObject = new JSONObject(userData);

                    JSONArray recvJsonArray = jsonObject.getJSONArray("recv");
                    for (int i = 0; i < recvJsonArray.length(); i++) {
                        MessageDataHandler.checkStarMessage(GlobalApplication.INSTANCE, recvJsonArray.getInt(i), false);
                    }

                    JSONArray sendJsonArray = jsonObject.getJSONArray("send");
                    for (int i = 0; i < sendJsonArray.length(); i++) {
                        MessageDataHandler.checkStarMessage(GlobalApplication.INSTANCE, sendJsonArray.getInt(i), false);
                    }
                }

                break;
            }
            // The body is a compressed UTF-8 list of checked messages. Messages already stored are
            // only flagged as checked. Missing ones are inserted with the flag argument set to
            // true.
            case ChatPacket._NET_CHECKED_MSG_DOWNLOAD: {
                Log.d(TAG, "channelRead- _NET_CHECKED_MSG_DOWNLOAD");
                if (this.isSuccess(protocol, headerBuf)) {
                    byte[] userData = ChatUtils.decompressByteString(ChatPacketHelper.getUserDataToByteArray(bodyBuf));
                    String dataStr = new String(userData, Charset.forName("UTF-8"));
                    List<ResMessage> msgList = new GsonBuilder().create().fromJson(dataStr, new TypeToken<List<ResMessage>>() {
                    }.getType());

                    for (ResMessage msg : msgList) {
                        boolean isExist = MessageDataHandler.isMessageExist(GlobalApplication.INSTANCE, msg.getMsgIdentity());

                        if (isExist) {
                            MessageDataHandler.checkStarMessage(GlobalApplication.INSTANCE, msg.getMsgIdentity(), true);
                        } else {
                            MessageDataHandler.insertMessage(GlobalApplication.INSTANCE, msg, true);
                        }
                    }
                }

                break;
            }
            case ChatPacket._NET_USR_NAME_CHANGE: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    JSONObject jsonObject = new JSONObject(userData);

                    String usrName = jsonObject.getString("usrName");
                    EventBus.getDefault().post(new UsrNameChangeEvent(usrName));
                }

                break;
            }
            // A single message pushed by the server. A positive recipient type means it was
            // received by this user. Otherwise it is the server's echo of a send by this client,
            // matched to the pending row by log key.
            case ChatPacket._NET_MSG: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    Log.d(TAG, "channelRead: _NET_MSG = " + userData);
                    Gson gsonMessage = new GsonBuilder().create();
                    ResMessage msg = gsonMessage.fromJson(userData, new TypeToken<ResMessage>() {
                    }.getType());

                    if (msg.getMsgIdentity() > 0) {
                        // Overwrites the stored latest message key with this id without comparing
                        // it to the stored value.
                        GlobalSharedPreference.setMsgLatestMsgKey(GlobalApplication.INSTANCE, msg.getMsgIdentity());
                    }

                    if (msg.getRecipientType() > 0) {
                        // An incoming message is stored, a notification line is built from sender
                        // name and title or body, and a tab refresh is posted.
                        MessageDataHandler.insertMessage(GlobalApplication.INSTANCE, msg);

                        StringBuilder message = new StringBuilder();
                        message.append(msg.getSenderName()).append(": ");
                        String decodedTitle;
                        if (!StringUtils.isEmpty(msg.getTitle())) {
                            message.append(msg.getTitle());
                        } else {
                            decodedTitle = Html.fromHtml(ChatUtils.decodeMsg(msg.getMessage())).toString();
                            // The body is decoded, HTML is stripped, and the result is cut to at
                            // most 20 characters. A 35-character text keeps its first 20; a
                            // 12-character text is kept whole.
                            message.append(decodedTitle.substring(0, decodedTitle.length() <= 20 ? decodedTitle.length() : 20));
                        }

                        // The message id and the number 4 are passed to the notification manager
                        // along with the text.
                        CoolchatNotiManager.getInstance().notifyTalkEvent(GlobalApplication.INSTANCE, message.toString(), msg.getMsgIdentity(), 4);

                        // Unread 값 갱신을 위해
                        EventBus.getDefault().post(new RefreshTabEvent());
                    } else {
                        if (msg.getMsgIdentity() > 0) {
                            // Only echoes of the user's own messages are stored. Other senders
                            // reaching this branch are neither stored nor deleted, but
                            // MessageEvent is still posted.
                            if (msg.getSenderIdentity() == GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE)) {
                                // A pending row with this log key is marked sent and updated with
                                // the server's data. Without one, the message is inserted as new.
                                if (MessageDataHandler.isMessageExistByLogKey(GlobalApplication.INSTANCE, msg.getLogKey())) {
                                    MessageDataHandler.sendSuccessAndUpdateMessage(GlobalApplication.INSTANCE, msg.getLogKey(), msg);
                                } else {
                                    MessageDataHandler.insertMessage(GlobalApplication.INSTANCE, msg);
                                }
                            }
                        } else {
                            // 전송 실패 처리
                            MessageDataHandler.deleteMessageByLogKey(GlobalApplication.INSTANCE, msg.getLogKey());
                        }
                        EventBus.getDefault().post(new MessageEvent(msg));
                    }

                }
                break;
            }
            // The body is compressed JSON. Exactly one branch runs, chosen in order by the
            // presence of "recvStatus", "scheduleSendKey" or "readStatus", with a message batch as
            // the fallback.
            case ChatPacket._NET_MSG_DOWNLOAD: {
                if (this.isSuccess(protocol, headerBuf)) {
                    byte[] userData = ChatUtils.decompressByteString(ChatPacketHelper.getUserDataToByteArray(bodyBuf));
                    String dataStr = new String(userData, Charset.forName("UTF-8"));
                    Log.d(TAG, "channelRead: _NET_MSG_DOWNLOAD. dataStr=" + dataStr);

                    JSONObject jObject = new JSONObject(dataStr);

                    if (jObject.has("recvStatus")) {
                        JSONArray jArrRecvStatus = jObject.getJSONArray("recvStatus");
                        List<MsgRecvStatus> recvStatusList = new GsonBuilder().create()
                                .fromJson(jArrRecvStatus.toString(), new TypeToken<List<MsgRecvStatus>>() {
                                }.getType());

                        // Keeps the largest receive-status id. For ids 5, 9 and 3 it stores 9. An
                        // empty list leaves 0, and nothing is stored.
                        long latestRecvStatusKey = 0;
                        for (MsgRecvStatus recvStatus : recvStatusList) {
                            if (recvStatus.getRecvIdentity() > latestRecvStatusKey) {
                                latestRecvStatusKey = recvStatus.getRecvIdentity();
                            }
                        }

                        if (latestRecvStatusKey > 0) {
                            GlobalSharedPreference.setMsgLatestRecvStatusKey(GlobalApplication.INSTANCE, latestRecvStatusKey);
                        }
                    } else if (jObject.has("scheduleSendKey")) {
                        JSONArray jArrScheduleSendKey = jObject.getJSONArray("scheduleSendKey");
                        List<MsgScheduleSendKey> scheduleSendKeyList = new GsonBuilder().create()
                                .fromJson(jArrScheduleSendKey.toString(), new TypeToken<List<MsgScheduleSendKey>>() {
                                }.getType());

                        // Each entry deletes its local message by mKey. The largest sKey is stored
                        // as the latest schedule-send key, and only when it is positive.
                        long latestScheduleSendKey = 0;
                        for (MsgScheduleSendKey sendKey : scheduleSendKeyList) {
                            MessageDataHandler.deleteMessage(GlobalApplication.INSTANCE, sendKey.getmKey());

                            if (sendKey.getsKey() > latestScheduleSendKey) {
                                latestScheduleSendKey = sendKey.getsKey();
                            }
                        }

                        if (latestScheduleSendKey > 0) {
                            GlobalSharedPreference.setMsgLatestScheduleSendKey(GlobalApplication.INSTANCE, latestScheduleSendKey);
                        }
                    } else if (jObject.has("readStatus")) {
                        JSONArray jArrReadStatus = jObject.getJSONArray("readStatus");
                        List<MsgReadStatus> readStatusList = new GsonBuilder().create()
                                .fromJson(jArrReadStatus.toString(), new TypeToken<List<MsgReadStatus>>() {
                                }.getType());

                        // Message ids are gathered so one readMessage call marks them all read.
                        // The largest read id is kept for the stored read-status key.
                        List<Long> msgKeyList = new ArrayList<>();
                        long latestMsgReadKey = 0;
                        for (MsgReadStatus readStatus : readStatusList) {
                            msgKeyList.add(Long.valueOf(readStatus.getMsgIdentity()));

                            if (readStatus.getReadIdentity() > latestMsgReadKey) {
                                latestMsgReadKey = readStatus.getReadIdentity();
                            }
                        }

                        MessageDataHandler.readMessage(GlobalApplication.INSTANCE, msgKeyList);

                        if (latestMsgReadKey > 0) {
                            GlobalSharedPreference.setMsgLatestReadStatusKey(GlobalApplication.INSTANCE, latestMsgReadKey);
                        }
                    } else {
                        // The fallback branch requires "stillCount". org.json's getInt throws if
                        // it is absent.
                        int stillCount = jObject.getInt("stillCount");
                        Log.d(TAG, "channelRead: _NET_MSG_DOWNLOAD. stillCount=" + stillCount);

                        if (jObject.has("msg")) {
                            // unwire-box 메시지 추가
                            JSONArray jArrMsg = jObject.getJSONArray("msg");
                            List<ResMessage> msgList = new GsonBuilder().create()
                                    .fromJson(jArrMsg.toString(), new TypeToken<List<ResMessage>>() {
                                    }.getType());

                            /* ============== 최신 메세지 키값 저장 ============== */
                            long latestMsgKey = 0;
                            // Stores the highest id in the batch rather than the last one. For 12,
                            // 30 and 21 it stores 30.
                            for (ResMessage msg : msgList) {
                                if (msg.getMsgIdentity() > latestMsgKey) {
                                    latestMsgKey = msg.getMsgIdentity();
                                }
                            }

                            if (latestMsgKey > 0) {
                                GlobalSharedPreference.setMsgLatestMsgKey(GlobalApplication.INSTANCE, latestMsgKey);
                            }

                            EventBus.getDefault().post(new MessageListEvent(msgList));
                        }

                        // A positive stillCount means the server has more messages; the count is
                        // posted for subscribers.
                        if (stillCount > 0) {
                            EventBus.getDefault().post(new MsgRemainCountEvent(stillCount));
                        }
                    }
                }

                break;
            }
            // Reports that a message was received. The receive-status key is stored as sent,
            // without comparing it to the stored value. A missing field is caught, so neither the
            // key nor the event is written.
            case ChatPacket._NET_MSG_LOG: {
                Log.d(TAG, "channelRead- _NET_MSG_LOG");
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    JSONObject jObject = new JSONObject(userData);
                    Log.d(TAG, "channelRead: _NET_MSG_LOG : " + userData);
                    try {
                        long latestRecvStatusKey = jObject.getLong("recvStatusKey");
                        long messageKey = jObject.getLong("messageKey");
                        long senderKey = jObject.getLong("memberKey");

                        GlobalSharedPreference.setMsgLatestRecvStatusKey(GlobalApplication.INSTANCE, latestRecvStatusKey);

                        EventBus.getDefault().post(new MessageLogEvent(messageKey, senderKey));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            }
            // Read receipt. The message is marked read, and the stored read-status key only moves
            // forward. With 40 stored, a readKey of 42 is stored; a readKey of 38 leaves 40.
            case ChatPacket._NET_MSG_LOG_RESP: {
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);
                    JSONObject jObject = new JSONObject(userData);

                    long messageKey = jObject.getLong("messageKey");
                    long readKey = jObject.getLong("readKey");
                    Log.d(TAG, "channelRead- _NET_MSG_LOG_RESP  messageKey=" + messageKey + ", readKey=" + readKey);

                    MessageDataHandler.readMessage(GlobalApplication.INSTANCE, messageKey);

                    long latestMsgReadStatusKey = GlobalSharedPreference.getMsgLatestReadStatusKey(GlobalApplication.INSTANCE);
                    if (readKey > latestMsgReadStatusKey) {
                        GlobalSharedPreference.setMsgLatestReadStatusKey(GlobalApplication.INSTANCE, readKey);
                    }
                }

                break;
            }
            // The result is only checked and logged; no body is read.
            case ChatPacket._NET_MSG_RECOVERY_LIST:
                Log.d(TAG, "channelRead- _NET_MSG_RECOVERY_LIST");
                this.isSuccess(protocol, headerBuf);

                break;
            // A type of 0 deletes the local message; any other type withdraws it. The recovery key
            // shares the receive-status key and raises it only when it is larger than the stored
            // value.
            case ChatPacket._NET_MSG_RECOVERY:
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    Log.d(TAG, "channelRead: _NET_MSG_RECOVERY : " + userData);
                    try {
                        long messageKey = jObject.getLong("messageKey");
                        long recoveryKey = jObject.getLong("recoveryKey");
                        int recoveryType = jObject.getInt("type");

                        if (recoveryType == 0) {     // 삭제
                            MessageDataHandler.deleteMessage(GlobalApplication.INSTANCE, messageKey);
                        } else {                     // 회수
                            MessageDataHandler.withdrawMessage(GlobalApplication.INSTANCE, messageKey);
                        }

                        long latestStatusKey = GlobalSharedPreference.getMsgLatestRecvStatusKey(GlobalApplication.INSTANCE);
                        if (recoveryKey > latestStatusKey) {
                            GlobalSharedPreference.setMsgLatestRecvStatusKey(GlobalApplication.INSTANCE, recoveryKey);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            // A scheduled message was deleted on the server. The local row is removed, and the
            // event is posted only when the delete count is above 0, so messages never stored
            // locally raise no event.
            case ChatPacket._NET_SCHEDULED_DEL:
                Log.d(TAG, "channelRead- _NET_SCHEDULED_DEL");
                if (this.isSuccess(protocol, headerBuf)) {
                    String userData = ChatPacketHelper.getUserData(bodyBuf);

                    JSONObject jObject = new JSONObject(userData);
                    long scheduleSendKey = jObject.getLong("scheduleSendKey");
                    long messageKey = jObject.getLong("messageKey");

                    int cnt = MessageDataHandler.deleteMessage(GlobalApplication.INSTANCE, messageKey);
                    if (cnt > 0) {
                        EventBus.getDefault().post(new MessageScheduledDelEvent(messageKey, scheduleSendKey));
                    }
                }

                break;
        }

        // Passes the original packet to the next inbound handler. Handshake-phase packets dropped
        // for missing bytes return before reaching this.
        super.channelRead(ctx, packet);
    }


    /**
     * Raises a system notification for a live chat message. Four conditions must all hold: the
     * room's stored notification flag equals 1, the room is not the one on screen, the type is
     * message, long message, file or sticker, and the sender is not the user. A database error
     * while looking up the sender is caught and no notification is shown.
     */
    private void notifyTalkMessage(Talk talk) {
        long activeRoom = ChatUtils.getInRoomKey();
        boolean isRoomNotifyEnabled = ChatRoomDataHandler.getNotiAllow(GlobalApplication.INSTANCE, talk.getRoom()) == 1;

        // 알림이 켜져 있고 현재 보고 있는 방이 아닐 때만 알림 생성
        if (isRoomNotifyEnabled
                && activeRoom != talk.getRoom()
                && (talk.getChatData().getType() == ChatData.TYPE_MESSAGE || talk.getChatData().getType() == ChatData.TYPE_LONG_MESSAGE || talk.getChatData().getType() == ChatData.TYPE_FILE || talk.getChatData().getType() == ChatData.TYPE_STICKER)) {
            try {
                if (ChatUtils.isMine(talk.getChatData().getSender())) {
                    return;
                }

                String message;
                // A value of 1 in sec marks an encrypted message. Its text is not shown; a fixed
                // string resource is used instead.
                if (talk.getSec() == 1) {
                    message = GlobalApplication.INSTANCE.getString(R.string.push_chat_msg_defalut);
                } else {
                    String orgMsg = talk.getChatData().getMsg();
                    if (talk.getChatData().getType() == ChatData.TYPE_FILE) {
                        // For files the text becomes a file-type label, worked out from the name
                        // parsed out of the file message.
                        orgMsg = CommonUtils.getFileTypeName(CommonUtils.getFileType(ChatUtils.parseToFileMsg(talk.getChatData().getMsg()).getName()));
                    } else if (talk.getChatData().getType() == ChatData.TYPE_STICKER) {
                        orgMsg = GlobalApplication.INSTANCE.getString(R.string.sticker);
                    }
                    // The sender's name comes from the local member table. If no row matches, the
                    // name is empty and the line starts with " : ".
                    Member sender = DatabaseHelper.getInstance().getMemberDao().queryBuilder()
                            .where().eq("key", Long.valueOf(talk.getChatData().getSender())).queryForFirst();
                    String senderName = sender != null ? sender.getName() : "";
                    message = senderName + " : " + orgMsg;
                }

                // The room number serves as the notification id, with the number 1 passed as the
                // last argument.
                CoolchatNotiManager.getInstance().notifyTalkEvent(GlobalApplication.INSTANCE, message, talk.getRoom(), 1);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the local copy of a message this device sent, once the server echoes it back as a
     * live talk. Nothing happens unless a row with the same user chat key already exists.
     */
    private void updateChatMsg(Talk talk) {
        Log.d(TAG, "messageReceived (line 293): NET_TALK = " + talk.toString());
        boolean isSaved = ChatMsgDataHandler.hasUserChatPk(GlobalApplication.INSTANCE, talk.getUsrChatPK());
        if (isSaved) {
            if (talk.getSec() == 1) {
                SecretKeyData secretKeyData = LocalDataManager.getSecretKeyData(String.valueOf(talk.getRoom()));

                // Without the room's key there is nothing to decrypt with. The method returns and
                // leaves the stored row as it was.
                if (secretKeyData == null) {
                    Log.e(TAG, "channelRead (line 336): Secret key 가 아직 생성되지 않음");
                    return;
                }

                // 메세지, 파일, 스티커만 복호화
                if (talk.getChatData().getType() == ChatData.TYPE_MESSAGE || talk.getChatData().getType() == ChatData.TYPE_LONG_MESSAGE || talk.getChatData().getType() == ChatData.TYPE_FILE || talk.getChatData().getType() == ChatData.TYPE_STICKER) {
                    // Decrypts the Base64 AES text in place on the shared Talk object, so anything
                    // still holding that object sees plain text afterwards.
                    byte[] decryptedBytes = ChatCipherUtil.decrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), Base64.decode(talk.getChatData().getMsg().getBytes(), Base64.NO_WRAP));
                    String decryptedMessage = new String(decryptedBytes);
                    // Two single quotes become one, and two backslashes become one. For example,
                    // decrypted it''s becomes it's.
                    decryptedMessage = decryptedMessage.replace("''", "'").replace("\\\\", "\\");
                    talk.getChatData().setMsg(decryptedMessage);
                }
            }

            ChatMsg chatMsg = ChatMsg.of(talk.getChatData(), talk.getRoom());
            if (talk.getChatData().getType() == ChatData.TYPE_FILE) {
                // The original file URI is read from the existing row before it is replaced, so
                // the rebuilt record keeps that path.
                String originUri = ChatMsgDataHandler.getOriginUri(GlobalApplication.INSTANCE, talk.getUsrChatPK());
                chatMsg.setOriginUri(originUri);
            }
            // Setting the user chat key lets updateChatMsg find the row that hasUserChatPk
            // matched.
            chatMsg.setUsrChatPK(talk.getUsrChatPK());
            ChatMsgDataHandler.updateChatMsg(GlobalApplication.INSTANCE, chatMsg);
        }
    }

    /**
     * Logs the error and closes the channel. Closing leads to channelUnregistered, which clears
     * the session id and key.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Log.e(TAG, "exceptionCaught (line 868): " + cause.getMessage());
        ctx.close();
    }

    /**
     * The header's result code 0 means success. Any other code is logged together with the
     * protocol, and callers skip body parsing.
     */
    private boolean isSuccess(int protocol, ByteBuf headerBuf) {
        int errCode = ChatPacketHelper.getResultCode(headerBuf);

        if (errCode == 0) {
            return true;
        } else {
            Log.e(TAG, "isSuccess (line 495): error protocol = " + protocol + " errCode = " + errCode);
        }

        return false;
    }

    /**
     * Periodic ping scheduled by the auth-result case. It holds the handler context so it can
     * write to the same channel on every run.
     */
    static class HeartbeatTask implements Runnable {
        ChannelHandlerContext ctx;

        HeartbeatTask(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            // The heartbeat is header-only and has no body, so nothing is encrypted. The server's
            // reply arrives as the heartbeat case of channelRead.
            ByteBuf packetBuf = new ChatPacket.Builder().putHeader(ChatPacket._NET_HEARTBEAT).build().getPacketBuf();

            Log.d("HeartbeatTask", "run (line 520): ping");
            ctx.writeAndFlush(packetBuf);
        }
    }
}
