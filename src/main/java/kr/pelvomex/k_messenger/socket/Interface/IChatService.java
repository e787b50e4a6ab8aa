/*
 * Declares the contract for a chat-server session: connect and disconnect, a set of request
 * methods whose parameters are ids, counts and model.request types, and a set of on-prefixed
 * callbacks whose parameters are model.response.Chat types, UserInfo, ErrorEvent or plain values.
 * The interface fixes no shared state and no call order; implementations decide how a request is
 * sent and when a callback fires. Room, chat and message ids are passed as long, while enterId and
 * memberKey are int in some callbacks and long in some requests, so values crossing between the
 * two kinds may need widening or narrowing.
 */
package kr.pelvomex.k_messenger.socket.Interface;

import java.util.List;

import kr.pelvomex.k_messenger.data.UserInfo;
import kr.pelvomex.k_messenger.event.ErrorEvent;
import kr.pelvomex.k_messenger.model.request.Auth;
import kr.pelvomex.k_messenger.model.request.Invitee;
import kr.pelvomex.k_messenger.model.request.ReqFileList;
import kr.pelvomex.k_messenger.model.request.ReqMessage;
import kr.pelvomex.k_messenger.model.request.ReqTalk;
import kr.pelvomex.k_messenger.model.request.TalkLogOption;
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

public interface IChatService {
    /**
     * Takes both the Auth data and the host string, whereas requestAuth takes the same Auth type
     * with no host.
     */
    void connect(Auth param, String host);
    void disconnect();

    void onAuthSuccess(UserInfo info);
    /**
     * Takes a whole List of Room, whereas onRoomListIndividual takes a single Room.
     */
    void onRoomList(List<Room> rooms);
    void onRoomListIndividual(Room room);
    void onConnectionDeviceList(List<ConnectionDevice> list);

    void onRoomInfo(RoomInfo info);
    void onRoomInvite(RoomInvite invite);
    void onRoomLeave(RoomLeave leave);
    void onCreateRoom(Room response);
    void onRoomNotiState(RoomNotiState response);
    void onNickNameChange(NickNameChange response);

    /**
     * Settings come back as the same status and preview int pair that requestSetMobileAlarmSetting
     * sends along with mobileType.
     */
    void onGetMobileAlarmSetting(int status, int preview);
    void onGetMemberInfo(MemberInfoDetail response);
    void onFileLogReceived(FileLog fileLog);
    /**
     * Only the member key comes back here, not the MemberInfoDetail that requestSetMemberInfo
     * sends.
     */
    void onSetMemberInfo(long memberKey);
    void onSetMobileAlarmSetting();

    void sendMessage(ReqMessage param);
    void onTalk(Talk talk);
    void onTalkLog(TalkLog talkLog);
    /**
     * Scheduled, uploaded and withdrawn messages are all addressed by a single long message id.
     */
    void cancelScheduledMessage(long messageId);
    void uploadMessage(long messageId);
    void withdrawMessage(long messageId);
    /**
     * Unlike the long message ids above, the recv and send lists hold Integer values.
     */
    void messageSyncCheck(List<Integer> recv, List<Integer> send);
    void onTalkUpdateLastChat(TalkUpdateLastChat talkUpdateLastChat);

    void onEnterNotify(String notificationMessage, int enterId);
    void onLastConnDeviceChange(int enterId, String sid);
    void onErrorTalk(ErrorTalk talk);
    void onError(ErrorEvent event);
    void onRefreshGroupMap(int enterId);
    void onRefreshProfileImage(int enterId, int memberKey);
    void onEraserRoomSync(List<Long> roomIds);

    void requestAuth(Auth param);
    void requestConnectionDevice();
    /**
     * Paging takes a long lastKey and an int limit rather than an offset.
     */
    void requestRoomList(long lastKey, int limit);
    void requestRoomListIndividual(long room);
    void requestCreateRoom(List<Invitee> members, int roomType);
    void requestLongMsg(long roomId, long chatId);
    void requestRoomInfo(long roomId);
    void requestRoomInvite(long roomId, List<Invitee> invitees);
    void requestRoomLeave(long roomId);
    void requestRoomNotiState(long roomId, int status);
    void requestNickNameChange(String nickname);
    void requestUsrRoomNameChange(long roomId, String roomName);

    void requestFileLog(long roomId, ReqFileList.Option option);
    /**
     * Takes four separate long keys, one for each kind of record named by its parameter.
     */
    void requestMessagesDownload(long latestMessageKey, long latestRecvStatusKey, long latestScheduleSendKey, long latestReadStatusKey);
    void requestTalk(ReqTalk reqTalk, int roomType);
    void requestTalkLog(long roomId, TalkLogOption option);
    void requestTalkUpdateLastChat(long room, long chatKey, int type);
    void requestMobileTokenRegister(int deviceType, String token);
    void requestGetMobileAlarmSetting(int mobileType);
    void requestSetMobileAlarmSetting(int status, int mobileType, int preview);
    void requestGetMemberInfo(long enterpriseId, long memberKey);
    void requestSetMemberInfo(MemberInfoDetail param);
    void requestPresence(long enterId, long memberKey, int status);
    void requestEraserRoomSync(List<Long> rooms);
    void requestFavorites(int reqType, List<Long> favorites);
    void requestUserNameChange(String name);
    void requestMessagesRecoveryList(long latestRecoveryKey);

    void checkMessage(boolean isSender, long msgIdentity, boolean isCheck);
    void confirmMessageLog(long memberKey, long msgIdentity);
}
