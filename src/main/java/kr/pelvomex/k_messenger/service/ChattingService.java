/*
 * Android bound service that keeps one Netty TCP connection to a chat server and turns each call
 * into a JSON payload sent as an encrypted packet. The request methods build a JSON payload, wrap
 * it through makeChatPacketBuf and hand it to writeBuf. writeBuf sends only while the channel is
 * active and a socket session id is stored. The on* methods repost their arguments as events on
 * the default EventBus. connect() runs on a pooled worker that parses host and port, builds or
 * reuses the bootstrap, blocks until the connect completes and then stores the channel.
 * disconnect() only schedules a release two seconds later, and a connect() inside that window
 * cancels it. channel, isConnecting and isDisconnecting are shared between the caller threads, the
 * worker and Netty's event loop, and are updated under the service's monitor.
 */
package kr.pelvomex.k_messenger.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.SecretKeyData;
import kr.pelvomex.k_messenger.data.UserInfo;
import kr.pelvomex.k_messenger.db.provider.MessageDataHandler;
import kr.pelvomex.k_messenger.event.Chat.ConnectionDeviceEvent;
import kr.pelvomex.k_messenger.event.Chat.CreateRoomEvent;
import kr.pelvomex.k_messenger.event.Chat.EnterNotifyEvent;
import kr.pelvomex.k_messenger.event.Chat.EraserRoomSyncEvent;
import kr.pelvomex.k_messenger.event.Chat.ErrorTalkEvent;
import kr.pelvomex.k_messenger.event.Chat.GetMemberInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.MobileAlarmSettingEvent;
import kr.pelvomex.k_messenger.event.Chat.NickNameChangeEvent;
import kr.pelvomex.k_messenger.event.Chat.RefreshGroupMapEvent;
import kr.pelvomex.k_messenger.event.Chat.RefreshProfileImage;
import kr.pelvomex.k_messenger.event.Chat.RoomInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomInviteEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomLeaveEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomListEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomListIndividualEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomNotiEvent;
import kr.pelvomex.k_messenger.event.Chat.SetMemberInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkLogEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkUpdateLastChatEvent;
import kr.pelvomex.k_messenger.event.ErrorEvent;
import kr.pelvomex.k_messenger.model.request.Auth;
import kr.pelvomex.k_messenger.model.request.Invitee;
import kr.pelvomex.k_messenger.model.request.ReqFileList;
import kr.pelvomex.k_messenger.model.request.ReqMessage;
import kr.pelvomex.k_messenger.model.request.ReqTalk;
import kr.pelvomex.k_messenger.model.request.TalkLogOption;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.ConnectionDevice;
import kr.pelvomex.k_messenger.model.response.Chat.ErrorTalk;
import kr.pelvomex.k_messenger.model.response.Chat.FileLog;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfoDetail;
import kr.pelvomex.k_messenger.model.response.Chat.NickNameChange;
import kr.pelvomex.k_messenger.model.response.Chat.Room;
import kr.pelvomex.k_messenger.model.response.Chat.RoomInfo;
import kr.pelvomex.k_messenger.model.response.Chat.RoomInvite;
import kr.pelvomex.k_messenger.model.response.Chat.RoomLeave;
import kr.pelvomex.k_messenger.model.response.Chat.RoomNotiState;
import kr.pelvomex.k_messenger.model.response.Chat.Talk;
import kr.pelvomex.k_messenger.model.response.Chat.TalkLog;
import kr.pelvomex.k_messenger.model.response.Chat.TalkUpdateLastChat;
import kr.pelvomex.k_messenger.model.response.ResMessage;
import kr.pelvomex.k_messenger.socket.Interface.IChatService;
import kr.pelvomex.k_messenger.socket.chat.packet.AuthTimeoutHandler;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatChannelHandler;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatPacket;
import kr.pelvomex.k_messenger.socket.chat.packet.PacketDecoder;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IChatService for in-process clients and for local broadcasts. Outgoing calls all
 * funnel through makeChatPacketBuf and writeBuf. Incoming results arrive as on* calls and leave as
 * EventBus events, so subscribers never touch the socket.
 */
public class ChattingService extends Service implements IChatService {
    private static final String TAG = "ChattingService";
    /**
     * The same LocalBinder instance is returned from every onBind. A bound client gets the running
     * service from it through getService().
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * The live socket. It is written by the connect worker and cleared by releaseChannel or its
     * close listener, and it is null between connections. isConnected() and writeBuf read it
     * without taking the lock.
     */
    private Channel channel;
    private static boolean isConnected = false;
    /**
     * Set inside the synchronized connect() and cleared by the worker once the channel is stored
     * or the port fails to parse. While it is set, a second connect() returns at once, and
     * releaseChannel's listener leaves the event loop group running.
     */
    private boolean isConnecting = false;
    /**
     * True only while a close started by releaseChannel is in flight, so overlapping calls return
     * early instead of closing the same channel twice.
     */
    private boolean isDisconnecting = false;
    /**
     * Reused by later connects and rebuilt only when it is null or its group is shutting down. It
     * is assigned on the worker thread.
     */
    private Bootstrap bootstrap;
    /**
     * Created in onCreate and shut down in onDestroy. Each connect() takes one thread, which
     * blocks on the connect future.
     */
    private ExecutorService executorService; //Executor thread pool

    // queue for writing ByteBuffer only when channel isn't connected
    private LinkedBlockingQueue<ByteBuf> mPendingQueue = new LinkedBlockingQueue<>();

    /* ********************************************
     * ********** LIFECYCLE METHODS ***************
     * ********************************************/
    @Override
    public void onCreate() {
        // init() runs first so the executor exists before anything can call connect(). A failure
        // while registering the receiver is only printed, and the service then runs without
        // broadcast-driven requests.
        super.onCreate();
        Log.v(TAG, "onCreate()");
        init();
        // Local Broadcast Receiver 등록
        try {
            // Four actions are routed by mLocalReceiver, which compares them case-insensitively.
            // Any other action reaching the receiver is ignored.
            IntentFilter filter = new IntentFilter();
            filter.addAction(UploadGCMBroadcast.ACTION_UPLOAD_GCM_TOKEN);
            filter.addAction(RequestTalk.ACTION_REQ_TALK);
            filter.addAction(RequestLongMsg.ACTION_REQ_LONG_MSG);
            filter.addAction(Disconnect.ACTION_DISCONNECT);

            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(mLocalReceiver, filter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ExecutorService를 시작
     */
    private void init(){
        // A cached pool creates threads on demand and reuses idle ones. A connect worker may stay
        // blocked for as long as the TCP connect takes.
        executorService = Executors.newCachedThreadPool();      //Set thread pool
    }

    @Override
    public void onDestroy() {
        // Teardown order matters. Unregistering first stops new broadcast requests, and removing
        // the lazy message keeps the handler from releasing after teardown. The channel is then
        // closed, the bootstrap group is stopped, and shutdownNow interrupts any worker still
        // waiting on its connect future.
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        removeDisconnectMessage();
        releaseChannel();
        // The current bootstrap group can be the same group that releaseChannel's listener may
        // also shut down. A second graceful shutdown request on it is harmless in Netty.
        if (bootstrap != null) bootstrap.group().shutdownGracefully();
        executorService.shutdownNow();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind()");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.v(TAG, "onRebind()");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.v(TAG, "onTaskRemoved()");
    }

    /**
     * Only logs. The start mode returned is whatever the base Service class returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand() : " + this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Active means the channel is open and connected. The local variable shadows the static field
     * of the same name, so that field plays no part here.
     */
    public boolean isConnected(){
        boolean isConnected = channel != null && channel.isActive();
        Log.d(TAG, "isConnected (line 104): isConnected = "+isConnected);
        return isConnected;
    }

    /**
     * Authentication is inferred only from the presence of a socket session id. The same id
     * selects the encryption key in makeChatPacketBuf.
     */
    public boolean isAuthSuccess() {
        return LocalDataManager.getMemSocketSessionId() != null;
    }

    /**
     *Channel close
     */
    private synchronized void releaseChannel(){

        // Synchronized with connect() and with the close listener's block, so the channel swap and
        // the two flags change together.
        if(channel == null){
            Log.w(TAG, "releaseChannel() : channel is null");
            return;
        }

        // A second call while a close is already pending returns here and leaves the channel and
        // flags alone.
        if(isDisconnecting){
            Log.w(TAG, "releaseChannel() : already disconnecting..");
            return;
        }

        Log.v(TAG, "releaseChannel() : start");
        isDisconnecting = true;

        // The channel is captured because the listener runs later on the event loop. By then a new
        // connect may already have replaced the field. The field is cleared only if it still holds
        // the closing channel.
        if(channel.isOpen()){
            final Channel closing = channel;
            channel.close().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    Log.v(TAG, "releaseChannel() : closeFuture operationComplete");

                    synchronized (ChattingService.this) {
                        isDisconnecting = false;
                        if (channel == closing) {
                            // When a reconnect is under way, the new connection may be running on
                            // this same group through the reused bootstrap, so the group is left
                            // alive. Otherwise shutting it down makes
                            // bootstrap.group().isShuttingDown() true, and the next connect builds
                            // a fresh Bootstrap.
                            if (!isConnecting) {
                                closing.eventLoop().parent().shutdownGracefully(); // Shutting down EventLoop Group
                            }
                            channel = null;
                        }
                    }
                }
            });

        }else{
            // Reached, for example, from connect's close listener after the server drops the link.
            // The channel is already closed, so the field is cleared at once and the group is kept
            // for reuse by the next connect.
            Log.v(TAG, "releaseChannel() : channel is NOT OPENED, maybe closed somewhere");
            isDisconnecting = false;
            channel = null;
        }


    }

    /* ********************************************
     * ********** 접속 , 접속 해제 START **********
     * ********************************************/

    // 예약된 lazy disconnect 메시지를 지운다.
    public void removeDisconnectMessage() {
        // Message code 0 is the only one the lazy handler receives, so this cancels any scheduled
        // release. connect(), lazyDisconnect() and onDestroy() call it.
        mLazyDisconnectHandler.removeMessages(0);
    }

    /**
     * The method is synchronized so the check and the setting of isConnecting cannot interleave
     * with another connect() or with releaseChannel.
     */
    @Override
    public synchronized void connect(final Auth auth, final String url) {
        Log.w(TAG, "connect() : cancel lazyDisconnect if triggered");
        // A connect() arriving within the two-second lazy window cancels the release. If the
        // channel is still active, the early return below then keeps the existing connection.
        removeDisconnectMessage();

        if (isConnected() || isConnecting){
            Log.w(TAG, "connect() : already connected or connecting..");
            return;
        }

        // Set before the worker is queued, so repeated calls made before the worker runs are all
        // rejected.
        isConnecting = true;

        // 비동기를 위한 ExecutorService 사용
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "connect() : run (line 265): ");

                String [] splitted = url
                        .replace("https://", "")
                        .replace("http://", "")
                        .split(":");
                String chatServerIp = splitted[0];
                // 포트가 없으면 기본 포트 30030 사용
                int chatServerPort;
                try {
                    // Anything after the colon that is not a plain integer, such as "7000/path",
                    // throws NumberFormatException and ends this attempt.
                    chatServerPort = splitted.length > 1 ? Integer.valueOf(splitted[1]) : CoolchatDef.CHAT_SERVER_PORT;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "connect() : invalid chat server port in " + url);
                    // The flag is cleared under the lock, otherwise every later connect() would be
                    // refused as already connecting.
                    synchronized (ChattingService.this) {
                        isConnecting = false;
                    }
                    return;
                }

                //chat Server IP, PORT 저장
                LocalDataManager.setChatServerIp(chatServerIp);
                // The close listener below resets these to null and -1 when the channel closes.
                LocalDataManager.setChatServerPort(chatServerPort);

                Log.d(TAG, "connect() : run (line 289): Chatserver Connection info [HOST] = " + chatServerIp + " [PORT] = " + chatServerPort);

                /* ************** Chatserver : Initialize BOOTSTRAP START **************/
                if(bootstrap == null || bootstrap.group().isShuttingDown()){
                    // Bootstrap 생성
                    bootstrap = new Bootstrap();
                    // Uses unpooled buffers. Each new socket gets AuthTimeoutHandler, then
                    // PacketDecoder, then ChatChannelHandler, and inbound data passes through them
                    // in that order. The initializer runs once per connection, so every connection
                    // gets fresh handler instances.
                    bootstrap
                            .group(new NioEventLoopGroup())
                            .option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
                            .channel(NioSocketChannel.class)
                            .handler(new ChannelInitializer<SocketChannel>() {
                                @Override
                                protected void initChannel(SocketChannel channel) throws Exception {
                                    // Auth Timeout Handler
                                    channel.pipeline().addLast(new AuthTimeoutHandler());
                                    // Set Decoder, ChatServerChannelHandler
                                    channel.pipeline().addLast(new PacketDecoder(), new ChatChannelHandler());
                                }
                            });
                }
                //인증관련 Data 저장
                LocalDataManager.setAuthData(auth.getEnterpriseCode(),
                        auth.getMemberID(),
                        auth.getEncryptType(),
                        auth.getPassword(),
                        auth.getDeviceType());
                /* ************** Chatserver : Initialize BOOTSTRAP END **************/

                // 채팅서버 커넥션.
                ChannelFuture channelFuture = bootstrap.connect(chatServerIp, chatServerPort);

                // Blocks this worker until the connect finishes. A failure is only printed and
                // execution continues: the failed channel is stored, isConnected() reports false,
                // and a later connect() may retry.
                try {
                    channelFuture.get(); // 접속 완료까지 대기
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                // The channel and flag change together under the monitor, so releaseChannel and
                // its listener never see a stored channel while isConnecting is still true.
                synchronized (ChattingService.this) {
                    channel = channelFuture.channel();
                    isConnecting = false;
                }

                // Flushes anything queued while disconnected. Each buffer still passes writeBuf's
                // connection and session checks.
                writePendingBufferIfExist();

                // 채널 종료시 접속 정보 초기화 후 채널 해제
                channel.closeFuture().addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        Log.d(TAG, "connect() : closeFuture() : operationComplete() : " + future);
                        LocalDataManager.setChatServerIp(null);
                        LocalDataManager.setChatServerPort(-1);
                        releaseChannel();
                    }
                });
            }
        });
    }

    /**
     * An empty queue returns at once. An inactive channel leaves the queue untouched for the next
     * successful connect.
     */
    private void writePendingBufferIfExist() {
        Log.v(TAG, "writePendingBufferIfExist");
        if (mPendingQueue == null || mPendingQueue.isEmpty()) {
            Log.v(TAG, "writePendingBufferIfExist() : nothing to write, queue is empty");
            return;
        }

        if(!isConnected()){
            Log.e(TAG, "writePendingBufferIfExist() : channel is not active or null");
            return;
        }


        // Polls until the queue is empty, so buffers are written in the order they were queued.
        while (true) {
            ByteBuf buf = mPendingQueue.poll();
            if (buf == null) break;

            writeBuf(buf);
        }
    }

    /**
     * Closes immediately, without the two-second delay. It is reached only from the lazy
     * disconnect handler.
     */
    private void forceDisconnect(){
        releaseChannel();
    }

    /**
     * Schedules the close rather than performing it, so a reconnect shortly afterwards can reuse
     * the live socket.
     */
    @Override
    public void disconnect(){
        // Lazy Disconnect를 시도 한다.
        lazyDisconnect();
    }
    /* ********************************************
     * ********** 접속 , 접속 해제 END **********
     * ********************************************/

    @Override
    public void requestAuth(Auth auth) {
        // Only logs. No authentication packet is built or sent from here.
        Log.v(TAG, "requestAuth");
    }

    @Override
    public void onAuthSuccess(UserInfo userInfo) {
        // Only logs. It posts no event.
        Log.v(TAG, "onAuthSuccess() : " + userInfo);
    }

    @Override
    public void onError(ErrorEvent e) {
        // Forwards the given event unchanged to EventBus subscribers.
        Log.e(TAG, "onError() : " + e);
        EventBus.getDefault().post(e);
    }

    @Override
    public void requestRoomList(long lastKey, int limit) {
        // lastKey is always sent, and limit only when it is positive. For example, (42, 0) gives
        // {"lastKey":42} and (42, 20) gives {"lastKey":42,"limit":20}.
        Log.v(TAG, "requestRoomList : " + lastKey + " | " + limit);

        try {
            JSONObject json = new JSONObject().put("lastKey", lastKey);
            if (limit > 0) json.put("limit", limit);
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_ROOMLIST, json.toString());
            writeBuf(buf);

            Log.d("TAG", "requestRoomList-!!! (line ): ");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRoomList(List<Room> roomList) {
        // Like the other on* callbacks, this wraps its argument in the matching event and posts it
        // on the default EventBus.
        Log.v(TAG, "onRoolList() : " + roomList);
        RoomListEvent evt = new RoomListEvent(roomList);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestRoomListIndividual(long room) {
        // Asks for a single room by id, and the result arrives through onRoomListIndividual.
        Log.v(TAG, "requestRoomListIndividual() : " + room);
        try {
            JSONObject json = new JSONObject().put("room", room);
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_ROOMLIST_INDIVIDUAL, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRoomListIndividual(Room room) {
        Log.v(TAG, "onRoomListIndividual() : " + room);
        RoomListIndividualEvent evt = new RoomListIndividualEvent(room);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestEraserRoomSync(List<Long> rooms) {
        // Gson serializes the ids as a JSON array, so [3,7] becomes {"rooms":[3,7]}. Any exception
        // is printed and nothing is sent.
        Log.v(TAG, "requestEraserRoomSync() : " + rooms);
        try {
            JsonObject json = new JsonObject();
            json.add("rooms", new Gson().toJsonTree(rooms, new TypeToken<List<Long>>(){}.getType()));
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_ERASER_ROOM_SYNC, json.toString());
            writeBuf(buf);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEraserRoomSync(List<Long> rooms) {
        Log.v(TAG, "onEraserRoomSync() : " + rooms);
        EraserRoomSyncEvent evt = new EraserRoomSyncEvent(rooms);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestCreateRoom(List<Invitee> members, int roomType) {
        // Members go out as a JSON array of Gson-serialized Invitee objects, next to the numeric
        // room type.
        Log.v(TAG, "requestCreateRoom() : " + members + "  |  " + roomType);
        try {
            JsonObject json = new JsonObject();
//            member JSON 으로 변환
            json.add("members", new Gson().toJsonTree(members, new TypeToken<List<Invitee>>() {}.getType()));
//            Add type
            json.addProperty("type", roomType);
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_CREATE_ROOM, json.toString());
            writeBuf(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateRoom(Room room) {
        Log.v(TAG, "onCreateRoom() : " + room);
        CreateRoomEvent evt = new CreateRoomEvent(room);
        EventBus.getDefault().post(evt);
    }


    @Override
    public void requestRoomInfo(long room) {
        // Sends {"room":id}, and the reply comes back through onRoomInfo.
        Log.v(TAG, "requestRoomInfo() : " + room);
        try {
            JSONObject json = new JSONObject().put("room", room);
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_ROOMINFO, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRoomInfo(RoomInfo roomInfo) {
        Log.v(TAG, "onRoomInfo() : " + roomInfo);
        RoomInfoEvent evt = new RoomInfoEvent(roomInfo);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestTalk(ReqTalk reqTalk, int roomType) {
        // roomType is only logged here. Secure-room encryption of msg happens in mLocalReceiver
        // before this call, and the whole JSON is encrypted again with the session key in
        // makeChatPacketBuf.
        Log.d(TAG, "requestTalk (line 493): requestTalk = "+reqTalk.toString() + " roomType = "+roomType);
        try {
            JSONObject json = new JSONObject();
            json.put("msg", reqTalk.getMsg());
            json.put("room", reqTalk.getRoom());
            json.put("usrChatPK", reqTalk.getUsrChatPK());
            json.put("type", reqTalk.getType());
            // body is included only for long messages. Every other type sends msg, room, usrChatPK
            // and type alone.
            if (reqTalk.getType() == ChatData.TYPE_LONG_MESSAGE) {
                json.put("body", reqTalk.getBody());
            }
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_TALK, json.toString());
            writeBuf(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTalk(Talk talk) {
        //메시지 받은 후 넘어옴
        Log.d(TAG, "onTalk (): " + talk);
        // Each received talk becomes a TalkEvent for subscribers.
        TalkEvent evt = new TalkEvent(talk);

        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestLongMsg(long roomId, long chatId) {
        // Requests the full body of one chat, identified by room and chatId. It is reached from
        // the long-message broadcast.
        try {
            JSONObject json = new JSONObject();
            json.put("room", roomId);
            json.put("chatId", chatId);
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_LONGCHAT_BODY, json.toString());
            writeBuf(buf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void requestTalkLog(long room, TalkLogOption option) {
        // option is omitted when null. Otherwise Gson writes its fields as a nested object under
        // "option".
        Log.v(TAG, "requestTalkLog() : " + room + "  |  " + option);
        try {
            JsonObject json = new JsonObject();
            json.addProperty("room", room);
            if (option != null) {
                json.add("option", new Gson().toJsonTree(option, new TypeToken<TalkLogOption>() {}.getType()));
            }
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_TALKLOG, json.toString());
            writeBuf(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTalkLog(TalkLog talkLog) {
        Log.v(TAG, "onTalkLog() : " + talkLog);
        TalkLogEvent evt = new TalkLogEvent(talkLog);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestFileLog(long room, ReqFileList.Option option) {
        // Same shape as requestTalkLog, with Gson serializing ReqFileList.Option under "option"
        // when it is present.
        Log.v(TAG, "requestFileLog() : roomId : "+room+"  |  option : "+option);
        try {
            JsonObject json = new JsonObject();
            json.addProperty("room", room);
            if (option != null) {
                json.add("option", new Gson().toJsonTree(option, new TypeToken<ReqFileList.Option>() {}.getType()));
            }
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_FILE_TALKLOG, json.toString());
            writeBuf(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onFileLogReceived(FileLog fileLog) {
        // Only logs. No event is posted for file logs.
        Log.v(TAG, "onFileLogReceived() : "+fileLog);
    }

    @Override
    public void onErrorTalk(ErrorTalk errorTalk) {
        // Delivers talk errors as ErrorTalkEvent.
        Log.v(TAG, "onErrorTalk() : " + errorTalk);
        ErrorTalkEvent evt = new ErrorTalkEvent(errorTalk);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestNickNameChange(String nickName) {
        // Sends {"nickName":...}. Android's JSONObject removes a key whose value is null, so a
        // null name sends an empty object.
        Log.v(TAG, "requestNickNameChange() : " + nickName);
        try {
            JSONObject json = new JSONObject().put("nickName", nickName);
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_NICKNAME_CHANGE, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNickNameChange(NickNameChange nickNameChange) {
        Log.v(TAG, "onNickNameChange() : " + nickNameChange);
        NickNameChangeEvent evt = new NickNameChangeEvent(nickNameChange);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestRoomInvite(long room, List<Invitee> members) {
        // Built with Gson's JsonObject, which throws no checked JSONException, so no try block is
        // needed. The room id becomes a JSON number and the invitees an array under
        // "inviteMember".
        Log.v(TAG, "RequestRoomInvite() : " + room + "  |  " + members);
        JsonObject json = new JsonObject();
//      Room JSON으로 변환
        json.add("room", new Gson().toJsonTree(room));
//      member JSON 으로 변환
        json.add("inviteMember", new Gson().toJsonTree(members, new TypeToken<List<Invitee>>() {}.getType()));
        ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_ROOMINVITE, json.toString());
        writeBuf(buf);
    }

    @Override
    public void onRoomInvite(RoomInvite roomInvite) {
        Log.v(TAG, "onRoomInvite() : " + roomInvite);
        RoomInviteEvent evt = new RoomInviteEvent(roomInvite);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestRoomLeave(long room) {
        // Sends {"room":id}. The outcome arrives through onRoomLeave.
        Log.v(TAG, "requestRoomLeave() : " + room);
        try {
            JSONObject json = new JSONObject();
            json.put("room", room);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_ROOMLEAVE, json.toString());
            writeBuf(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRoomLeave(RoomLeave roomLeave) {
        Log.v(TAG, "onRoomLeave() :  " + roomLeave);
        RoomLeaveEvent evt = new RoomLeaveEvent(roomLeave);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestGetMemberInfo(long enterpriseId, long memberKey) {
        // The enterprise id is sent under the key "enterId".
        Log.v(TAG, "requestGetMemberInfo() : " + memberKey);
        try {
            JSONObject json = new JSONObject();
            json.put("enterId", enterpriseId);
            json.put("memberKey", memberKey);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_GET_MEMBERINFO, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGetMemberInfo(MemberInfoDetail detail) {
        Log.v(TAG, "onGetMemberInfo() :  " + detail);
        GetMemberInfoEvent evt = new GetMemberInfoEvent(detail);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestSetMemberInfo(MemberInfoDetail memberInfo) {
        // With Android's JSONObject, a null contact field removes its key, so only non-null values
        // are sent.
        Log.v(TAG, "requestSetMemberInfo() : " + memberInfo);
        try {
            JSONObject json = new JSONObject();
            json.put("memberKey", memberInfo.getMemberKey());
            json.put("cell", memberInfo.getCell());
            json.put("office", memberInfo.getOffice());
            json.put("email", memberInfo.getEmail());

            if (!Strings.isNullOrEmpty(memberInfo.getChangepass())) {
                // 변경할 경우에만 비밀번호를 포함
                json.put("changepass", memberInfo.getChangepass());
            }
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_SET_MEMBERINFO, json.toString());
            writeBuf(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetMemberInfo(long memberKey) {
        Log.v(TAG, "onSetMemberInfo() : " + memberKey);
        SetMemberInfoEvent evt = new SetMemberInfoEvent(memberKey);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestTalkUpdateLastChat(long room, long chatKey, int type) {
        // The type argument is written under the key "remain", not "type".
        Log.v(TAG, "requestTalkUpdateLastChat() : " + room + "  |  " + chatKey);
        try {
//          update할 채팅의 room 번호, 마지막에 본 채팅 chatKey , type : 읽음 처리
            JSONObject json = new JSONObject();
            json.put("room", room);
            json.put("chatKey", chatKey);
            json.put("remain", type);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_TALK_UPDATE_LAST_CHAT, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTalkUpdateLastChat(TalkUpdateLastChat talkUpdateLastChat) {
        Log.v(TAG, "onTalkUpdateLastChat() : " + talkUpdateLastChat);
        TalkUpdateLastChatEvent evt = new TalkUpdateLastChatEvent(talkUpdateLastChat);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestRoomNotiState(long room, int status) {
        // Sends the room id and the new status, and the server confirms through onRoomNotiState.
        Log.v(TAG, "requestRoomNotiState() : " + room + "  |  " + status);
        try {
//          수신알림 변경
//          Int( 상태변경할 해당 room번호
//          , 0 = alarm on
//          , 1 = alarm off)
            JSONObject json = new JSONObject();
            json.put("room", room);
            json.put("status", status);
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_ROOM_NOTI, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRoomNotiState(RoomNotiState roomNotiState) {
        Log.v(TAG, "onRoomNitiState() : " + roomNotiState);
        RoomNotiEvent evt = new RoomNotiEvent(roomNotiState);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestMobileTokenRegister(int mobileType, String tokenID) {
        // Also called from mLocalReceiver when a token upload broadcast arrives, with mobileType
        // defaulting to 2 there.
        Log.v(TAG, "requestMobileTokenRegister() : " + mobileType);
        try {
            JSONObject json = new JSONObject();
            json.put("mobileType", mobileType);
            json.put("tokenID", tokenID);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_MOBILE_TOKEN_REG, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestGetMobileAlarmSetting(int mobileType) {
        // Asks for the device's alarm settings, and the answer arrives through
        // onGetMobileAlarmSetting.
        Log.v(TAG, "requestGetMobileAlarmSetting() : " + mobileType);
        try {
            JSONObject json = new JSONObject();
            json.put("mobileType", mobileType);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_GET_MOBILE_ALARM, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGetMobileAlarmSetting(int status, int preview) {
        Log.v(TAG, "onGetMobileAlarmSetting() : " + status + "  |  " + preview);
        MobileAlarmSettingEvent evt = new MobileAlarmSettingEvent(status, preview);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestSetMobileAlarmSetting(int status, int mobileType, int preview) {
        // Sends status, mobileType and preview as three plain integers.
        Log.v(TAG, "requestSetMobileAlarmSetting() : " + status + "  |  " + mobileType + "  |  " + preview);
        try {
            JSONObject json = new JSONObject();

            // 수신 알림 on/off 0 , off 1
            json.put("status", status);
            json.put("mobileType", mobileType);
            // 수신 메시지 보기 on/off 0 on , off 1
            json.put("preview", preview);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_SET_MOBILE_ALARM, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetMobileAlarmSetting() {
        // The callback has no arguments, so the event carries STATUS_SUCCESS and a preview of 0.
        Log.v(TAG, "onSetMobileAlarmSetting()");
        MobileAlarmSettingEvent evt = new MobileAlarmSettingEvent(MobileAlarmSettingEvent.STATUS_SUCCESS, 0);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void onEnterNotify(String notificationMessage, int enterId) {
        // Relays the notice text and enterprise id as an EnterNotifyEvent.
        Log.v(TAG, "onEnterNotify() : " + notificationMessage + "  |  " + enterId);
        EnterNotifyEvent evt = new EnterNotifyEvent(notificationMessage, enterId);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void onRefreshGroupMap(int enterId) {
        // Signals subscribers to reload the group map of the given enterprise.
        Log.v(TAG, "onRefreshGroupMap() : " + enterId);
        RefreshGroupMapEvent evt = new RefreshGroupMapEvent(enterId);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void onRefreshProfileImage(int enterId, int memberKey) {
        // Signals subscribers to reload one member's profile image.
        Log.v(TAG, "onRefreshProfileImage() :" + enterId + "  |  " + memberKey);
        RefreshProfileImage evt = new RefreshProfileImage(enterId, memberKey);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void onLastConnDeviceChange(int enterId, String sid) {
        // Only logs the new session id. No event is posted.
        Log.v(TAG, "onLastConnDeviceChange() : " + enterId + "  |  " + sid);
        Log.d("ChatDService", "onLastConnDeviceChange (line 476): sid = "+sid);
    }

    @Override
    public void requestConnectionDevice(){
        Log.v(TAG, "requestConnectionDevice()");
        // The empty payload takes the header-only branch of makeChatPacketBuf, so this packet is
        // built without looking up a session key.
        ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_CONNECTION_DEVICE, "");
        writeBuf(buf);
    }

    @Override
    public void onConnectionDeviceList(List<ConnectionDevice> deviceList){
        Log.v(TAG, "onConnectionDeviceList() : " + deviceList);
        ConnectionDeviceEvent evt = new ConnectionDeviceEvent(deviceList);
        EventBus.getDefault().post(evt);
    }

    @Override
    public void requestUsrRoomNameChange(long room, String roomName){
        // Sends the room id with the new name under "name".
        Log.v(TAG, "requestUsrRoomNameChange (line 773): roomName = "+roomName);
        try {
            JSONObject json = new JSONObject();
            json.put("room", room);
            json.put("name", roomName);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_USR_ROOMNAME_CHANGE, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestFavorites(int reg, List<Long> memberKeyList) {
        // Uses Gson's JsonObject, so no checked exception is possible. reg travels as a number and
        // the keys as an array under "members".
        Log.d(TAG, "requestFavorites (line 831): reg = "+reg +" memberKeyList = "+memberKeyList.toString());
        JsonObject json = new JsonObject();

        json.addProperty("reg", reg);
        json.add("members", new Gson().toJsonTree(memberKeyList, new TypeToken<List<Long>>(){}.getType()));

        ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_FAVORITES, json.toString());
        writeBuf(buf);
    }

    @Override
    public void requestUserNameChange(String userName) {

        // Sends {"usrName":...} with no logging. A null name is written as JSON null by Gson.
        JsonObject json = new JsonObject();
        json.addProperty("usrName", userName);
        ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_USR_NAME_CHANGE, json.toString());
        writeBuf(buf);

    }

    @Override
    public void requestPresence(long enterId, long memberKey, int status) {
        // Sends enterId, memberKey and status for this user's presence.
        Log.d(TAG, "requestPresence (line 803): enterId: "+enterId+" memberKey: "+memberKey+" status: "+status);
        try {
            JSONObject json = new JSONObject();
            json.put("enterId", enterId);
            json.put("memberKey", memberKey);
            json.put("status", status);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_USR_STATUS, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestMessagesDownload(long latestMessageKey, long latestRecvStatusKey, long latestScheduleSendKey, long latestReadStatusKey) {
        // All four keys are always sent together, so the server can resume each stream from its
        // own last key.
        Log.d(TAG, "requestMessagesDownload: latestMessageKey="+latestMessageKey
                +", latestRecvStatusKey="+latestRecvStatusKey
                +", latestScheduleSendKey="+latestScheduleSendKey
                +", latestReadStatusKey="+latestReadStatusKey);

        try {
            JSONObject json = new JSONObject()
                    .put("latestMessageKey", latestMessageKey)
                    .put("latestRecvStatusKey", latestRecvStatusKey)
                    .put("latestScheduleSendKey", latestScheduleSendKey)
                    .put("latestReadStatusKey", latestReadStatusKey);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_MSG_DOWNLOAD, json.toString());
            writeBuf(buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestMessagesRecoveryList(long latestRecoveryKey) {
        // Sends only the last recovery key already held locally.
        Log.d(TAG, "requestMessagesRecoveryList: latestRecoveryKey="+latestRecoveryKey);

        try {
            JSONObject json = new JSONObject()
                    .put("latestRecoveryKey", latestRecoveryKey);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_MSG_RECOVERY_LIST, json.toString());
            writeBuf(buf);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void messageSyncCheck(List<Integer> recv, List<Integer> send) {
        // Both lists are placed into the JSON object as they are. Calling toString in the log
        // throws if either list is null.
        Log.d(TAG, "messageSyncCheck: recv="+recv.toString()+", send="+send.toString());

        try {
            JSONObject json = new JSONObject()
                    .put("recv", recv)
                    .put("send", send);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_MSG_SYNC_CHECK, json.toString());
            writeBuf(buf);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMessage(ReqMessage reqMessage) {
        // recipient is a nested object holding the "re" and "cc" lists. The file fields are added
        // only when fileHost is non-empty.
        try{
            // 수신자
            Map<String, Object> recipientMap = new HashMap<String, Object>();
            // 받는이
            recipientMap.put("re", reqMessage.getReceivers());
            // 참조자
            recipientMap.put("cc", reqMessage.getCcs());

            JSONObject json = new JSONObject()
                    .put("logKey", reqMessage.getLogKey())
                    .put("senderIdentity", reqMessage.getSenderIdentity())
                    .put("recipient", new JSONObject(recipientMap))
                    .put("title", reqMessage.getTitle())
                    .put("message", reqMessage.getMessage())
                    .put("text", reqMessage.getText())
                    .put("scheduleDate", reqMessage.getScheduleDate());

            if (reqMessage.getFileHost() != null && !reqMessage.getFileHost().isEmpty()) {
                json.put("fileHost", reqMessage.getFileHost());
                json.put("fileSessionId", reqMessage.getFileSessionId());
                // The stored path string is parsed into a JSONArray. Malformed text throws
                // JSONException, which is printed, and nothing is sent.
                json.put("filePath", new JSONArray(reqMessage.getFilePathJsonString()));
            }

            Log.d(TAG, "sendMessage: json -> "+json.toString());

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_MSG, json.toString());
            writeBuf(buf);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelScheduledMessage(long msgIdentity) {
        // Sends the id under "messageKey" to cancel a scheduled send.
        Log.d(TAG, "cancelScheduledMessage: messageKey="+msgIdentity);

        try {
            JSONObject json = new JSONObject().put("messageKey", msgIdentity);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_SCHEDULED_DEL, json.toString());
            writeBuf(buf);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void withdrawMessage(long msgIdentity) {
        // Uses the same "messageKey" body as cancelScheduledMessage, but with the recovery packet
        // id.
        Log.d(TAG, "withdrawMessage: messageKey="+msgIdentity);

        try {
            JSONObject json = new JSONObject().put("messageKey", msgIdentity);
            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_MSG_RECOVERY, json.toString());
            writeBuf(buf);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void confirmMessageLog(long memberKey, long msgIdentity) {
        // Sends the sender's member key with the message id.
        Log.d(TAG, "confirmMessageLog: sendMemberKey="+memberKey+", messageKey="+msgIdentity);

        try {
            JSONObject json = new JSONObject()
                    .put("sendMemberKey", memberKey)
                    .put("messageKey", msgIdentity);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_MSG_LOG, json.toString());
            writeBuf(buf);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkMessage(boolean isSender, long msgIdentity, boolean isCheck) {
        // Both flags travel as JSON booleans beside the message key.
        Log.d(TAG, "checkMessage: isSender="+isSender+", messageKey="+msgIdentity+", isCheck="+isCheck);

        try {
            JSONObject json = new JSONObject()
                    .put("isSender", isSender)
                    .put("messageKey", msgIdentity)
                    .put("isCheck", isCheck);

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_MSG_CHECK, json.toString());
            writeBuf(buf);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uploadMessage(long msgIdentity) {
        // Reads the message from the local database. A null result throws at the log line before
        // anything is sent.
        ResMessage message = MessageDataHandler.getMessageByMsgId(this, msgIdentity);
        Log.d(TAG, "uploadMessage: "+message.toString());

        try {
            // Shares the packet id with sendMessage but carries the stored message's full fields.
            // isSender is true when the sender matches the locally saved user key.
            JSONObject json = new JSONObject()
                    .put("isSender", message.getSenderIdentity() == GlobalSharedPreference.getUserKey(this))
                    .put("enterpriseKey", message.getEnterKey())
                    .put("msgIdentity", message.getMsgIdentity())
                    .put("senderIdentity", message.getSenderIdentity())
                    .put("senderName", message.getSenderName())
                    .put("recipient", message.getRecipient())
                    .put("title", message.getTitle())
                    .put("message", message.getMessage())
                    .put("text", message.getText())
                    .put("sendDate", message.getSendDateGMTStr())
                    .put("link", message.getLinkURL())
                    .put("type", message.getType());

            if (message.getFileHost() != null && !message.getFileHost().isEmpty()) {
                json.put("fileHost", message.getFileHost());
                json.put("fileSessionId", message.getFileSessionId());
                json.put("filePath", message.getFilePath());
            }

            Log.d(TAG, "uploadMessage: json -> "+json.toString());

            ByteBuf buf = makeChatPacketBuf(ChatPacket._NET_MSG, json.toString());
            writeBuf(buf);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* ******************************************
    * ********* LOCAL BROADCAST START **********
    * ********************************************/
    public interface UploadGCMBroadcast {
        /**
         * The action strings and extra keys that senders of the matching local broadcast must use.
         */
        String ACTION_UPLOAD_GCM_TOKEN = "kr.pelvomex.k_messenger.ACTION_UPLOAD_CGM_TOKEN";

        String EXTRA_TYPE_INTEGER = "extra_type";
        String EXTRA_TOKEN_ID_STRING = "extra_token_id";
    }

    public interface RequestTalk {
        /**
         * The talk broadcast carries a Parcelable ReqTalk plus an integer room type.
         */
        String ACTION_REQ_TALK = "kr.pelvomex.k_messenger.ACTION_REQ_TALK";

        String EXTRA_REQ_TALK_PARCELABLE = "extra_req_talk";
        String EXTRA_ROOM_TYPE_INTEGER = "room_type";

    }

    public interface RequestLongMsg {
        /**
         * The receiver reads room and chat ids from this broadcast with a default of 0.
         */
        String ACTION_REQ_LONG_MSG = "kr.pelvomex.k_messenger.ACTION_LONG_MSG";
        String EXTRA_ROOM_TYPE = "roomType";
        String EXTRA_ROOM_ID = "roomId";
        String EXTRA_CHAT_ID = "chatId";
    }

    public interface Disconnect {
        /**
         * Carries no extras and triggers the same lazy disconnect as disconnect().
         */
        String ACTION_DISCONNECT = "kr.pelvomex.k_messenger.ACTION_DISCONNECT";
    }

    // Local Broadcast Receiver
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main thread, so each branch only builds a packet
        // and writes it without blocking. A null action is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "LocalReceiver : onReceive() : action is NULL");
                return;
            }
            Log.v(TAG, "LocalReceiver : onReceive() : " + action);

            if (UploadGCMBroadcast.ACTION_UPLOAD_GCM_TOKEN.equalsIgnoreCase(action)) {
                // When the extra is missing, the mobile type defaults to 2.
                int type = intent.getIntExtra(UploadGCMBroadcast.EXTRA_TYPE_INTEGER, 2);
                String tokenID = intent.getStringExtra(UploadGCMBroadcast.EXTRA_TOKEN_ID_STRING);

                requestMobileTokenRegister(type, tokenID);

            } else if (RequestTalk.ACTION_REQ_TALK.equalsIgnoreCase(action)) {
                ReqTalk reqTalk = intent.getParcelableExtra(RequestTalk.EXTRA_REQ_TALK_PARCELABLE);
                // When the extra is missing, the room type defaults to 0, which skips the
                // encryption branch.
                int roomType = intent.getIntExtra(RequestTalk.EXTRA_ROOM_TYPE_INTEGER, 0);

                // 보안 채팅방이면 메시지를 방 키로 암호화
                if(roomType == 2){
                    // Room type 2 encrypts the plain text with the room's own AES-256-CBC key and
                    // IV, looked up by the room id as a string. The result is Base64 without line
                    // breaks, and the whole packet body is encrypted again with the session key
                    // later.
                    String msg = reqTalk.getMsg();
                    SecretKeyData secretKeyData = LocalDataManager.getSecretKeyData(String.valueOf(reqTalk.getRoom()));
                    reqTalk.setMsg(Base64.encodeToString(ChatCipherUtil.encrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), msg.getBytes()), Base64.NO_WRAP));
                }
                requestTalk(reqTalk, roomType);

            } else if (RequestLongMsg.ACTION_REQ_LONG_MSG.equalsIgnoreCase(action)) {
                long roomId = intent.getLongExtra(RequestLongMsg.EXTRA_ROOM_ID, 0);
                long chatId = intent.getLongExtra(RequestLongMsg.EXTRA_CHAT_ID, 0);

                // Missing ids arrive as 0 and are sent as-is.
                requestLongMsg(roomId, chatId);

            } else if (Disconnect.ACTION_DISCONNECT.equalsIgnoreCase(action)) {
                // Schedules the deferred close rather than dropping the connection at once.
                disconnect();
            }
        }
    };
    /* ******************************************
    * ********* LOCAL BROADCAST END ************
    * ********************************************/

    /* ******************************************
    * ***** PRIVATE METHOD + BINDER START ******
    * ********************************************/

    public class LocalBinder extends Binder {
        /**
         * Gives bound clients the running instance, so they call the request methods directly in
         * the same process.
         */
        public ChattingService getService() {
            return ChattingService.this;
        }
    }

    /**
     * Returns null on NullPointerException, for instance when no key data exists for the current
     * session. writeBuf then logs and drops the request.
     */
    private ByteBuf makeChatPacketBuf(int pid, String data) {
        Log.v(TAG, "makeChatPacketBuf() : " + pid);
        ByteBuf buf = null;
        try{
            ChatPacket packet;

            // A null or empty payload becomes a header-only packet with no body and no encryption.
            if (Strings.isNullOrEmpty(data)) {
                packet = new ChatPacket.Builder()
                        .putHeader(pid)
                        .build();
            } else {
                // The key and IV are looked up by the socket session id, so every non-empty packet
                // needs a completed authentication.
                SecretKeyData secretKeyData = LocalDataManager.getSecretKeyData(LocalDataManager.getMemSocketSessionId());

                packet = new ChatPacket.Builder()
                    .putHeader(pid)
                    .putData(data.getBytes(Charset.forName("UTF-8")))
                    .putNull()
                    .encryptBodyData(secretKeyData.getSecretKey(), secretKeyData.getIv())
                    .build();
            }

            buf = packet.getPacketBuf();
        }catch(NullPointerException ne){
            ne.printStackTrace();
        }
        return buf;
    }

    /**
     * A buffer goes out only when the channel is active and a session id exists. Otherwise it is
     * logged and dropped, not queued. writeAndFlush is asynchronous, and its result is not
     * checked.
     */
    private void writeBuf(ByteBuf buf) {
        if(buf == null){
            Log.e(TAG, "writeBuf (line 811): buf is null");
            return;
        }
        if(isConnected() && isAuthSuccess()){
            Log.d(TAG, "writeBuf (line 729): writeAndFlush");
            channel.writeAndFlush(buf);
        }else{
            Log.e(TAG, "wireBuf() : channel is not ready");
        }
    }

    /**
     * 채널 연결 전 Buffer Write 요청이 있을 경우 pendingQueue에 쌓아 놓는다.
     * 쌓아놓은 Queue는 연결 성공시 전송한다.
     */
    @Deprecated
    private void addToPendingQueue(ByteBuf buf) {
        // A null buffer is ignored, and nothing is added.
        if (buf == null) {
            Log.e(TAG, "addToPendingQueue() : nullpointerException");
            return;
        }

        if (mPendingQueue == null) {
            Log.e(TAG, "addToPendingQueue() : queue is null");
            return;
        }

        Log.d(TAG, "addToPendingQueue (line 755): add buffer");
        mPendingQueue.add(buf);
    }

    /**
     * 로컬 큐메모리에 쌓여있는 요청 버퍼들을 clear 한다.
     */
    @Deprecated
    private void clearPendingQueue() {
        // Discards every queued buffer without sending it.
        if (mPendingQueue == null) {
            Log.w(TAG, "clearPendingQueue() : nullpointerException, queue is null");
            return;
        }
        mPendingQueue.clear();
    }
    /* ********************************************
     * ***** PRIVATE METHOD + BINDER END ********
     * ********************************************/

    /* ********************************************
     * ********** LAZY DISCONNECT START ***********
     * ********************************************/
    private void lazyDisconnect() {
        // Rescheduling restarts the countdown. Calls at 0 ms and 1500 ms release the channel at
        // 3500 ms, not 2000 ms.
        Log.v(TAG, "lazyDisconnect");

        removeDisconnectMessage();

        Message msg = mLazyDisconnectHandler.obtainMessage(0);
        mLazyDisconnectHandler.sendMessageDelayed(msg, 2000);
    }

    /**
     * Created with the current thread's Looper while the service is constructed, which is the main
     * thread, so forceDisconnect runs there. Returning false lets the default
     * Handler.handleMessage also run, and it does nothing.
     */
    private Handler mLazyDisconnectHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            forceDisconnect();
            return false;
        }
    });

    /* ********************************************
     * ********** LAZY DISCONNECT END ***********
     * ********************************************/


}
