/*
 * Shows and edits one chat room's settings: its display name, its notification toggle,
 * conversation export and leaving the room. init reads the room id, starting chat id and room type
 * from the launching intent and fills the views from the local room data. Name and notification
 * changes are only sent to the chatting service here. The local database and the views change when
 * the matching RoomNameChangeEvent or RoomNotiEvent arrives on the main thread for this same room
 * id. Export reads cached messages through the content provider and hands them to ExportService,
 * and leaving the room is passed back to the caller as an activity result.
 */
package kr.pelvomex.k_messenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.event.Chat.RoomNameChangeEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomNotiEvent;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.Chat.RoomNotiState;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ExportService;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatUtils;

public class ChatRoomSettingActivity extends BaseActionBarChattingActivity {
    public static final String TAG = "ChatRoomSettingActivity";

    @BindView(R.id.tv_chatroom_name)
    TextView tvChatRoomName;
    @BindView(R.id.rl_chatroom_name)
    RelativeLayout rlChatRoomButton;
    @BindView(R.id.tb_alarm_chat)
    ToggleButton tbAlarmChat;
    @BindView(R.id.rl_export_chat)
    RelativeLayout rlExportChat;
    @BindView(R.id.ll_chatroom_name_container)
    LinearLayout llChatroomNameContainer;

    /**
     * Room whose settings are shown; it is 0 when the intent carries no roomId.
     */
    private long roomId;
    /**
     * Stored room name, or an empty string when the room has none, in which case the views show a
     * name built from member names.
     */
    private String roomName;
    /**
     * Lowest chatId included in an export; it defaults to 0, which takes every stored message of
     * the room.
     */
    private long minChatId;
    /**
     * Room type from the intent, defaulting to 1; type 3 hides the name row.
     */
    private int roomType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom_setting);
        ButterKnife.bind(this);
        // Registering after binding means event handlers can always reach the bound views. The
        // matching unregister is in onDestroy, so events that arrive while another screen is on
        // top still update this one.
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still falls through to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResumeWithServiceBinded() {

    }

    private void init() {
        roomId = getIntent().getLongExtra("roomId", 0);
        minChatId = getIntent().getLongExtra("minChatId",0);

        roomName = ChatRoomDataHandler.getRoomName(ChatRoomSettingActivity.this, roomId);

        roomType = getIntent().getIntExtra("room_type", 1);

        // room type 3 has no editable room name
        if (roomType == 3)  {
            llChatroomNameContainer.setVisibility(View.GONE);
        } else {
            llChatroomNameContainer.setVisibility(View.VISIBLE);

            // With no stored name, the row shows a name built from the other members. When fewer
            // than two members are listed it shows the no-member text and the row can't be
            // clicked. roomName is set to empty so the editor starts blank and export builds its
            // own title.
            if (Strings.isNullOrEmpty(roomName)) {
                String memberNameList = makeRoomName();
                if (memberNameList.isEmpty()) {
                    tvChatRoomName.setText(getString(R.string.chat_list_no_member));
                    rlChatRoomButton.setClickable(false);
                } else
                    tvChatRoomName.setText(memberNameList);
                roomName = "";
            } else {
                tvChatRoomName.setText(roomName);
            }
        }

        // A stored value of 1 means notifications are on; any other value shows the toggle off.
        int notiAllow = ChatRoomDataHandler.getNotiAllow(ChatRoomSettingActivity.this, roomId);
        tbAlarmChat.setChecked(notiAllow == 1);

        if (ChatUtils.isSecretRoom(getIntent().getIntExtra("room_type", 1)))
            rlExportChat.setVisibility(View.GONE);
    }

    @OnClick({R.id.rl_export_chat, R.id.rl_chatroom_name, R.id.tb_alarm_chat, R.id.btn_exit_room})
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the text editor with the current stored name; the edited value comes back
            // through onActivityResult.
            case R.id.rl_chatroom_name:
                Log.d(TAG, "onClick (line 49): rl_chatroom_name");
                Intent intent = new Intent(ChatRoomSettingActivity.this, EditInfoActivity.class);
                intent.putExtra("type", "roomName");
                intent.putExtra("prev", roomName);
                // REQUEST_CODE_EDIT_ROOM_NAME must match the check in onActivityResult.
                startActivityForResult(intent, CoolchatIntent.REQUEST_CODE_EDIT_ROOM_NAME);
                break;
            // The toggle has already flipped when this click runs, so its new state is what gets
            // requested. Storage and the toggle are set again only when RoomNotiEvent arrives.
            case R.id.tb_alarm_chat:
                Log.d(TAG, "onClick (line 54): tb_alarm_chat");
                int status = tbAlarmChat.isChecked()  ? 1 : 0;
                requestRoomNotiState(status);
                break;
            case R.id.rl_export_chat:
                Log.d(TAG, "onClick (line 57): rl_export_chat");
                // List position 0 is e-mail and 1 is SD card, matching the option cases in
                // exportConversation.
                String exportTypes[] = new String[] {getString(R.string.dialog_export_email), getString(R.string.dialog_export_sdcard)};

                AlertDialog alertDialog = new AlertDialog.Builder(ChatRoomSettingActivity.this)
                        .setTitle(getString(R.string.dialog_export_title))
                        .setItems(exportTypes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exportConversation(ChatRoomSettingActivity.this, which);
                            }
                        })
                        .create();

                alertDialog.show();
                break;
            case R.id.btn_exit_room:
                // On confirmation the activity only returns RESULT_OK with exitRoom set to true;
                // it does not contact the chatting service itself.
                DialogManager.showQuestionDialog(this, getString(R.string.chat_exit_title),
                        getString(R.string.chat_exit_body), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("exitRoom", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }, null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The new name is only requested here; roomName and the label change when
        // RoomNameChangeEvent confirms it.
        if (resultCode == Activity.RESULT_OK && requestCode == CoolchatIntent.REQUEST_CODE_EDIT_ROOM_NAME) {
            String after = data.getExtras().getString("after");
            requestRoomNameChange(after);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a title and passes the room's cached message cursor to ExportService for the chosen
     * option. Any option other than 0 or 1 exports nothing, and the cursor is closed once the call
     * returns.
     */
    public void exportConversation(Context context, int option) {
        Cursor cursor = getCachedMsgListCursor();
        String roomTitle;

        if (Strings.isNullOrEmpty(roomName)) {
            roomTitle = makeRoomName();
        } else {
            // A named room gets a title of the form name (count), where count is the member total
            // minus one. For example, a room named Team with 5 stored members formats the postfix
            // string with 4. Unnamed rooms use the generated member name instead.
            final ArrayList<MemberInfo> memberInfoList = ChatUtils.getMemberInfoList(ChatRoomDataHandler.getRoomMembers(this, roomId));
            final String memberCount = getString(R.string.member_count_postfix, memberInfoList.size() - 1);
            roomTitle = String.format("%s (%s) ", roomName, memberCount);
        }

        switch (option) {
            // EMAIL
            case 0:
                ExportService.getInstance(context).sendToEmail(cursor, roomTitle);
                break;
            // SDCARD
            case 1:
                ExportService.getInstance(context).saveToSdCard(cursor, roomTitle);
                break;
        }

        cursor.close();
    }

    /**
     * Returns every visible message of this room from minChatId onward for the current enterprise
     * id and user key. The caller owns the cursor and must close it.
     */
    public Cursor getCachedMsgListCursor() {
        Uri msgListUri = CoolChatProvider.ChatMsgTable.CONTENT_URI;
        String selection = "enterprise_id = ? AND user_key = ? AND roomId = ? AND chatId >= ? AND visibility = 1";
        String[] selectionArgs = {
                String.valueOf(GlobalSharedPreference.getEnterpriseId(this)),
                String.valueOf(GlobalSharedPreference.getUserKey(this)),
                String.valueOf(roomId),
                String.valueOf(minChatId) };
        // Sorting isSending ascending puts rows with the lower isSending value first, and each
        // group then runs from oldest to newest.
        String sortOrder = "isSending ASC, createdAt ASC";

        return getContentResolver().query(msgListUri, null, selection, selectionArgs, sortOrder);
    }

    public void requestRoomNotiState(int status) {
        // The requested state is sent only when the chatting service is bound; otherwise the call
        // is just logged and nothing is stored.
        if (mBound) mChattingService.requestRoomNotiState(roomId, status);
        else Log.e(TAG, "requestRoomNotiState (line 157): NOT BOUND");
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RoomNotiEvent roomNotiEvent) {
        Log.d(TAG, "onEventMainThread (line 157): roomNotiEvent = " + roomNotiEvent.getRoomNotiState().toString());

        RoomNotiState roomNotiState = roomNotiEvent.getRoomNotiState();
        // Results for other rooms are ignored.
        if (roomNotiState.getRoom() != roomId) return;

        // The confirmed status is written to local storage and mirrored in the toggle, so the
        // toggle ends up at whatever value the event carries, even if it differs from the one
        // requested.
        ChatRoomDataHandler.setNotiAllow(ChatRoomSettingActivity.this, roomId, roomNotiState.getStatus());
        tbAlarmChat.setChecked(roomNotiState.getStatus() == 1);

        ChatRoomDataHandler.setNotiAllow(ChatRoomSettingActivity.this, roomId, roomNotiState.getStatus());
        DialogManager.showSimpleToast(ChatRoomSettingActivity.this, getString(R.string.setting_modify_alarm_success));
    }

    public void requestRoomNameChange(String name) {
        if (mBound) mChattingService.requestUsrRoomNameChange(roomId, name);
        else Log.e(TAG, "requestRoomNameChange (line 176): NOT BOUND");
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RoomNameChangeEvent roomNameChangeEvent) {
        Log.d(TAG, "onEventMainThread (line 173): RoomNameChangeEvent = " + roomNameChangeEvent.getRoomNameChange().toString());

        long curRoomId = roomNameChangeEvent.getRoomNameChange().getRoom();
        // Only the current room is updated. The stored name and roomName take the new value, and
        // an empty new name makes the label fall back to the member-based name.
        if (curRoomId == roomId) {
            String newRoomName = roomNameChangeEvent.getRoomNameChange().getName();
            ChatRoomDataHandler.updateRoomName(ChatRoomSettingActivity.this, curRoomId, newRoomName);
            roomName = newRoomName;

            if (Strings.isNullOrEmpty(newRoomName)) newRoomName = makeRoomName();
            tvChatRoomName.setText(newRoomName);
        }
    }

    private String makeRoomName() {
        return makeRoomName(this, ChatRoomDataHandler.getRoomMembers(this, roomId));
    }

    /**
     * The same from a room's stored members string (also used by the chat list rows).
     */
    public static String makeRoomName(Context context, String members) {
        // Joins the names of up to the first eight listed members, skipping the current user. A
        // name found in the local Member table is preferred over the one in the member string. For
        // members self, B and C the result is "B, C"; fewer than two listed members gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        final ArrayList<MemberInfo> memberInfoList = ChatUtils.getMemberInfoList(members);
        // at most 8 members are listed in the name
        int length = memberInfoList.size() > 8 ? 8 : memberInfoList.size();

        if (length < 2) return "";

        for (int i = 0; i < length; i++) {
            MemberInfo memberInfo = memberInfoList.get(i);
            if (GlobalSharedPreference.getUserKey(context) != memberInfo.getMemberKey()) {
                List<Member> memberList = DatabaseHelper.getInstance().getMemberDao().queryForEq("key", memberInfo.getMemberKey());
                if (memberList.size() > 0)
                    sb.append(memberList.get(0).getName());
                else
                    sb.append(memberInfo.getMemberName());
                sb.append(", ");
            }
        }
        // Drops the trailing comma and space left by the last appended name.
        sb.delete(sb.length() - 2, sb.length());

        return sb.toString();
    }
}
