/*
 * Shows the signed-in user's cached chat rooms from a content provider, keeps that cache in step
 * with the chatting service, and opens the chat room screen when a room is chosen. Once the
 * service is bound, the fragment asks it for rooms changed since the newest cached chat and for an
 * erased-room sync. Bus events carrying the replies write rooms into the provider, whose cursors
 * back the main list adapter and the search adapter. The fragment has a normal mode that opens
 * tapped rooms, an edit mode that checks rooms for leaving, and a share mode that also shows a
 * member container. The bus runs onEventMainThread handlers on the main thread and
 * onEventBackgroundThread handlers off it, so the background handlers reach views only through
 * uiHandler messages.
 */
package kr.pelvomex.k_messenger.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.ChatRoomActivity;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.activity.SelectMemberActivity;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.ChatRoom;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.event.Chat.ChatAuthSuccessEvent;
import kr.pelvomex.k_messenger.event.Chat.CreateRoomEvent;
import kr.pelvomex.k_messenger.event.Chat.EnterNotifyEvent;
import kr.pelvomex.k_messenger.event.Chat.EraserRoomSyncEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageMaxCheckEvent;
import kr.pelvomex.k_messenger.event.Chat.ReconnectionEvent;
import kr.pelvomex.k_messenger.event.Chat.RefreshProfileImage;
import kr.pelvomex.k_messenger.event.Chat.RequestRoomListIndividual;
import kr.pelvomex.k_messenger.event.Chat.RoomInviteEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomLeaveEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomListEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomListIndividualEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomNameChangeEvent;
import kr.pelvomex.k_messenger.event.Chat.RoomNotiEvent;
import kr.pelvomex.k_messenger.event.Chat.ServiceRenewalEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkEvent;
import kr.pelvomex.k_messenger.event.Chat.TalkUpdateLastChatEvent;
import kr.pelvomex.k_messenger.event.ConnStateEvent;
import kr.pelvomex.k_messenger.event.RefreshEvent;
import kr.pelvomex.k_messenger.event.RefreshTabEvent;
import kr.pelvomex.k_messenger.model.request.Invitee;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.Chat.Room;
import kr.pelvomex.k_messenger.model.response.Chat.RoomLeave;
import kr.pelvomex.k_messenger.model.response.Chat.RoomNotiState;
import kr.pelvomex.k_messenger.model.response.Chat.TalkUpdateLastChat;
import kr.pelvomex.k_messenger.notification.CoolchatNotiManager;
import kr.pelvomex.k_messenger.service.GroupImageService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ActionbarService;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;
import kr.pelvomex.k_messenger.ui.widget.adapter.ChatListAdapter;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.ui.widget.listview.RoomListView;
import kr.pelvomex.k_messenger.util.ChatHttpClientUtils;
import kr.pelvomex.k_messenger.util.ChatUtils;

import org.json.JSONObject;

/**
 * Implementing Backable lets the host ask wantHandleBack whether a back press was used up, which
 * here happens only when leaving edit mode.
 */
public class ChatListFragment extends BaseChattingFragment implements Backable
{
    private static final String TAG = "ChatListFragment";

    /**
     * Mode values. In normal mode a tap opens the room. In edit and share modes a tap changes the
     * room's check state instead. Share mode also shows llSelectMemberContainer.
     */
    public static final int TYPE_NORMAL = 100;
    public static final int TYPE_EDIT = 200;
    public static final int TYPE_SHARE = 300;


    /* **************************
     * UI Resources
     ****************************/
    @BindView(R.id.rlv_list)
    RoomListView rlvList;
    @BindView(R.id.cet_search_chatroom)
    ClearableEditText cetSearchChatRoom;
    /**
     * Second list that takes the place of rlvList while the search box holds any text;
     * afterTextChanged swaps their visibility.
     */
    @BindView(R.id.rlv_search_list)
    RoomListView rlvSearchList;
    /**
     * Made visible by initViews only when the arguments ask for share mode, and hidden in every
     * other mode.
     */
    @BindView(R.id.ll_select_member_container)
    LinearLayout llSelectMemberContainer;

    /**
     * Adapter over every cached room of the current enterprise and user, newest update first.
     * loadChatRoomList builds it, and rebuilds it whenever it is null or still holds no rows.
     */
    private ChatListAdapter adapter = null;
    /**
     * Adapter over rooms matching the search text. It is created on the first text change, so it
     * stays null until the user has typed something, and every use checks for that.
     */
    private ChatListAdapter searchAdapter = null;


    /* **************************
     * Private Flags
     ****************************/
    private int viewType = TYPE_NORMAL;

    /**
     * Set false in onResume and true in onPause; the private getter below is the shown way to read
     * it.
     */
    private boolean isPause;

    /* **************************
     * Etc.
     ****************************/

    private long roomIdOnPush;
    /**
     * Type of the room named by a chat notification. onResume treats -1 or lower as not cached yet
     * and defers entry.
     */
    private int roomTypeOnPush = -1;
    /**
     * Set when a notification names a room whose type is not cached yet. onLoadListFinish then
     * looks up the type again, enters the room and clears the flag.
     */
    private boolean mShouldEnterRoomAfterBinded = false;

    /**
     * Shared between RoomLeaveAsyncTask, which creates it with one count per room to leave and
     * waits on it, and the main-thread RoomLeaveEvent handler, which counts it down when this user
     * is the one who left.
     */
    private CountDownLatch latch;

    /**
     * Refreshes the row of a room in both lists once its group image
     * has been generated.
     */
    private BroadcastReceiver mGroupImageReceiver = new BroadcastReceiver() {

        // A missing room_id extra gives -1, which is passed to the adapters unchanged. The search
        // adapter is checked separately because it does not exist until the first search.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase("kr.pelvomex.k_messenger.ACTION_GROUP_IMAGE_GENERATE_FINISHED")) {
                long roomId = intent.getLongExtra("room_id", -1L);

                if (adapter != null)
                    adapter.invalidateSingleRow(roomId);

                if (searchAdapter != null)
                    searchAdapter.invalidateSingleRow(roomId);
            }
        }
    };

    /**
     * The mode travels in the arguments bundle so it survives re-creation; initViews reads it back
     * and falls back to normal when the key is absent.
     */
    public static Fragment newInstance(int viewType)
    {
        Bundle args = new Bundle();
        args.putInt("fragmentViewType", viewType);
        ChatListFragment fragment = new ChatListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * On each resume, checks whether the activity was launched from a chat notification. If the
     * room id is positive and its type is already cached, entry is scheduled at once. Otherwise
     * onLoadListFinish enters the room after the service has refreshed the list. An id of 0, which
     * is what a missing extra gives, skips both paths.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        setPause(false);
        // Rebuilds the options menu so onPrepareOptionsMenu reflects the current viewType after
        // returning to this screen.
        getActivity().invalidateOptionsMenu();

        if (rlvList != null) {
            // Blocking descendant focus stops focusable views inside rows from taking focus, so
            // the list's item click and long-click listeners still receive presses.
            rlvList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        // alertType defaults to 0, so an ordinary launch without a notification skips this whole
        // block.
        if (getActivity().getIntent().getIntExtra("alertType", 0) == CoolchatIntent.EXTRA_ALERT_TYPE_CHAT) {
            roomIdOnPush = getActivity().getIntent().getLongExtra("Id", 0L);
            roomTypeOnPush = ChatRoomDataHandler.getRoomType(getActivity(), roomIdOnPush);

            if (roomIdOnPush > 0L) {
                if (roomTypeOnPush > -1) {
                    Log.d(TAG, "enter chatroom - onresume");
                    // The spinner is hidden here because the room opens without waiting for the
                    // server list.
                    showLoading(false);
                    enterRoomOnPush();
                }
                else {
                    // The room is not in the provider yet, so entry waits until the RoomListEvent
                    // handler has stored the server's list and calls onLoadListFinish.
                    mShouldEnterRoomAfterBinded = true;
                }
            }
        }
    }

    /**
     * Runs after the chatting service is bound. It requests the Firebase instance token
     * asynchronously and hands it to the service, then starts the room list request and the
     * erased-room sync. The token callback checks binding again because it fires later and may
     * find the service no longer bound. A failed token task is only logged.
     */
    @Override
    public void onResumeWithServiceBinded() {
        Log.d(TAG, "onResumeWithServiceBinded: ");
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        Log.d(TAG, "getToken: received");
                        if (((BaseActionBarChattingActivity) getActivity()).isBound()) {
                            ((BaseActionBarChattingActivity) getActivity()).mChattingService.requestMobileTokenRegister(2, token);
                        }
                    }
                });



        loadChatRoomList();
        // ROOM 삭제 동기화시 추가되는 부분
        eraserRoomSync();
    }

    /**
     * Queries cached rooms of this enterprise and user whose user room name or member names
     * contain the keyword, newest update first. The keyword is wrapped in % on both sides for each
     * LIKE argument, so typing "kim" passes "%kim%" twice. An empty keyword becomes "%%", which
     * matches any row where either column is non-null. The search adapter is built on the first
     * call and gets a new cursor on later calls.
     */
    private void loadChatRoomListInDatabase(String keyword)
    {
        String whereClause = "enterprise_id = ? AND user_key = ? AND (usrRoomName LIKE ? OR memberNames LIKE ?)";
        String[] whereArgs = new String[] {
                String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                String.valueOf(GlobalSharedPreference.getUserKey(getActivity())),
                String.format("%%%s%%", keyword),
                String.format("%%%s%%", keyword)
        };

        Cursor c = getActivity().getContentResolver().query(CoolChatProvider.ChatRoomTable.CONTENT_URI, null,
                whereClause,
                whereArgs, "updatedAt DESC");

        if (searchAdapter == null) {
            searchAdapter = new ChatListAdapter(getActivity(), c, true);
            searchAdapter.setViewType(viewType);
        }
        else {
            searchAdapter.changeCursor(c);
        }

        Log.d(TAG, "loadChatRoomListInDatabase (line 183): c = " + c.getCount());

        // The list view, adapter and listeners are set again on every keystroke; the listener
        // objects are the same fields each time, so this only replaces them with themselves.
        searchAdapter.setListView(rlvSearchList.getListView());
        rlvSearchList.setAdapter(searchAdapter);
        rlvSearchList.setOnItemClickListener(onItemClickListener);
        rlvSearchList.setOnItemLongClickLlistener(onItemLongClickListener);
    }

    /**
     * Loads the cached rooms, newest update first, and sends the service the titleChatId of the
     * newest row as the first argument of requestRoomList. With an empty cache latestChatId stays
     * 0. Example: if the most recently updated room has titleChatId 5120, the request is
     * requestRoomList(5120, 0).
     */
    private void loadChatRoomList()
    {
        Log.d(TAG, "loadChatRoomList (line 157): load cached roomlist");

        long latestChatId = 0;

        String whereClause = "enterprise_id = ? AND user_key = ?";
        String[] whereArgs = new String[] {
                String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                String.valueOf(GlobalSharedPreference.getUserKey(getActivity()))
        };

        Cursor c = getActivity().getContentResolver()
                .query(CoolChatProvider.ChatRoomTable.CONTENT_URI, null,
                        whereClause,
                        whereArgs, "updatedAt DESC");

        // An empty adapter is replaced rather than reused. changeCursor(null) first detaches the
        // old adapter from its cursor before the new adapter takes the fresh one.
        if (adapter == null || adapter.getCount() <= 0){
            if (adapter != null) {
                adapter.changeCursor(null);
            }
            adapter = new ChatListAdapter(getActivity(), c, true);

            adapter.setListView(rlvList.getListView());
            adapter.setViewType(viewType);

            rlvList.setAdapter(adapter);

            if(c!=null && c.moveToFirst()) {
                latestChatId = c.getLong(c.getColumnIndexOrThrow("titleChatId"));
            }
        }
        else {
            // When rows are already shown, this cursor is only read for the newest titleChatId and
            // is then closed; the displayed adapter keeps the cursor it already has.
            if(c!=null) {
                if(c.moveToFirst()) {
                    latestChatId = c.getLong(c.getColumnIndexOrThrow("titleChatId"));
                }
                c.close();
            }
        }

        Log.d(TAG, "loadChatRoomList (line 158): latestChatId = " + latestChatId);

        // When the host is not bound, the request is skipped with a warning;
        // onResumeWithServiceBinded calls this method again when it runs.
        if (getActivity() instanceof BaseActionBarChattingActivity) {
            if (((BaseActionBarChattingActivity) getActivity()).isBound()) {
                Log.d(TAG, "loadChatRoomList (line 188): request roomlist");
                ((BaseActionBarChattingActivity) getActivity()).mChattingService.requestRoomList(latestChatId, 0);
            }
            else {
                Log.w(TAG, "loadChatRoomList() : NOT BOUND");
            }
        }

    }

    @Override
    public void onPause()
    {
        setPause(true);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // invoked for the host's action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the layout's root parameters are not resolved against
        // container and the view is not attached here; the fragment manager adds it.
        View view = inflater.inflate(R.layout.fragment_chat_list, null);

        return view;
    }

    /**
     * Normal mode clears the menu and inflates the edit and new-chat items. Edit mode inflates
     * only the delete item without clearing, so it is added to whatever the menu already holds at
     * that point. Share mode leaves the menu unchanged.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        switch (viewType) {
            case TYPE_NORMAL: {
                menu.clear();
                getActivity().getMenuInflater().inflate(R.menu.chat_list_edit, menu);
                getActivity().getMenuInflater().inflate(R.menu.chat_list_new_chat, menu);
                break;
            }

            case TYPE_EDIT: {
                getActivity().getMenuInflater().inflate(R.menu.chat_list_delete, menu);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_btn_delete_chat: {
                // Leaving more than one room asks for confirmation first, while one or zero
                // checked rooms are sent straight away. With none checked, the task gets an empty
                // list, sends nothing, and onFinish still dismisses the progress dialog.
                if (getCheckedRoom().size() > 1) {
                    DialogManager.showQuestionDialog(getActivity(),
                            getString(R.string.chat_exit_title),
                            getString(R.string.chat_exit_body), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The task is started before the progress dialog is shown.
                                    // onPostExecute runs later on the main thread, so the
                                    // dismissal in onFinish comes after the dialog appears.
                                    requestRoomLeave();
                                    DialogManager.showProgressDialog(getActivity(),
                                            getString(R.string.chat_exit_title),
                                            getString(R.string.chat_exit_isbusy));
                                }
                            }, null);
                }
                else {
                    requestRoomLeave();
                    DialogManager.showProgressDialog(getActivity(),
                            getString(R.string.chat_exit_title),
                            getString(R.string.chat_exit_isbusy));
                }
                break;
            }

            case R.id.action_btn_new_chat: {
                // The member selector starts with a list holding only the current user's record
                // under inMembers, with the chat selection view type of GroupMapFragment.
                ArrayList<Member> inMembers = new ArrayList<>();
                Member myInfo = DatabaseHelper.getInstance().getMyInfo();
                inMembers.add(myInfo);
                Intent intent = new Intent(getActivity(), SelectMemberActivity.class)
                        .putExtra("inMembers", inMembers)
                        .putExtra("selViewType", GroupMapFragment.TYPE_SELECT_FOR_CHAT);
                startActivityForResult(intent, CoolchatIntent.REQUEST_CODE_SELECT_MEMEBER);
                break;
            }

            case R.id.action_btn_edit_chat: {
                // Edit mode switches both adapters to check marks and locks the pager; see
                // setViewType.
                setViewType(TYPE_EDIT);
                break;
            }

            case android.R.id.home: {
                // The home button returns to normal mode, which also clears every check mark in
                // both adapters.
                setViewType(TYPE_NORMAL);
                break;
            }
        }

        // Every branch falls through to the superclass result, so this method never reports an
        // item as handled by itself.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Binding, view setup and bus registration happen on every view creation, including a
        // restored instance.
        ButterKnife.bind(this, view);
        initViews();

        // The bus throws if the same subscriber registers twice, and the view can be recreated
        // while this instance lives, so registration is guarded; onDestroyView does the matching
        // unregister.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Message codes for uiHandler. Code that may run off the main thread posts these instead of
     * touching views directly.
     */
    private static final int HD_SHOW_LOADING = 0;
    private static final int HD_REFRESH_VIEW_PAGER = 1;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment, which is normally the main thread. showLoading and refreshViewPager
     * send all their view work through it.
     */
    private Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HD_SHOW_LOADING: {
                    // arg1 carries the visibility flag: 1 shows the loading indicator and any
                    // other value hides it.
                    boolean isVisible = msg.arg1 == 1;

                    if (rlvList != null) {
                        rlvList.showLoading(isVisible);
                    }

                    break;
                }

                case HD_REFRESH_VIEW_PAGER: {
                    // Only a MainActivity host has a view pager to refresh; under any other host
                    // the message does nothing.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).refreshViewpager();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Unregistering before the view is torn down stops further bus events from reaching handlers
     * that use views bound to it.
     */
    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Pushes the mode into both adapters, stores it and rebuilds the menu, then adjusts the action
     * bar and pager when the host is MainActivity. Edit mode hides the indicator and title and
     * turns off pager swiping. Normal mode clears every check mark and restores all three. Share
     * mode gets no action bar change. While the main adapter is null nothing changes, not even the
     * stored viewType.
     */
    private void setViewType(int viewType)
    {
        if (adapter == null) {
            Log.e(TAG, "setViewType: adapter is null!!");
            return;
        }

        adapter.setViewType(viewType);

        // A search adapter created later takes viewType from the field in
        // loadChatRoomListInDatabase, so it also ends up in the current mode.
        if (searchAdapter != null) searchAdapter.setViewType(viewType);

        this.viewType = viewType;
        getActivity().invalidateOptionsMenu();

        switch (viewType) {
            case TYPE_EDIT: {
                if (getActivity() instanceof MainActivity) {
                    final AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
                    parentActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);

                    ActionbarService.setIndicator(((MainActivity)getActivity()), false);
                    ActionbarService.setActionbar(((MainActivity)getActivity()),
                            getString(R.string.title_activity_edit),
                            false);
                    ((MainActivity)getActivity()).getViewPager().setPagingEnabled(false);
                    ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                }

                break;
            }

            case TYPE_NORMAL: {
                resetCheckState();

                if (getActivity() instanceof MainActivity) {
                    final AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
                    parentActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);

                    ActionbarService.setIndicator(((MainActivity)getActivity()), true);
                    ActionbarService.setActionbar(((MainActivity)getActivity()),
                            getString(R.string.title_activity_chatting),
                            true);
                    ((MainActivity)getActivity()).getViewPager().setPagingEnabled(true);
                    ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                }

                break;
            }
        }
    }

    /**
     * Reads the mode from the arguments, shows the member container only in share mode, attaches
     * the list listeners and the search watcher, and then turns the loading indicator on.
     * onLoadListFinish or a notification entry turns the indicator off again.
     */
    private void initViews()
    {
        if (getArguments() != null) {
            viewType = getArguments().getInt("fragmentViewType", TYPE_NORMAL);
        }

        if (viewType == TYPE_SHARE) {
            llSelectMemberContainer.setVisibility(View.VISIBLE);
        }
        else {
            llSelectMemberContainer.setVisibility(View.GONE);
        }

        rlvList.setOnItemClickListener(onItemClickListener);
        rlvList.setOnItemLongClickLlistener(onItemLongClickListener);


        cetSearchChatRoom.showLeftIcon(true);
        cetSearchChatRoom.getEditText().setHint(getString(R.string.search_chatroom_hint));
        // Each text change queries the database again with the whole current text.
        // afterTextChanged then shows the search list for non-empty text and the full list for
        // empty text, so clearing the box brings the cached list back.
        cetSearchChatRoom.setWatcher(new ClearableEditText.ClearableEditTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = s.toString();
                loadChatRoomListInDatabase(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Strings.isNullOrEmpty(s.toString())) {
                    rlvList.setVisibility(View.VISIBLE);
                    rlvSearchList.setVisibility(View.GONE);
                }
                else {
                    rlvList.setVisibility(View.GONE);
                    rlvSearchList.setVisibility(View.VISIBLE);
                }
            }
        });

        showLoading(true);
    }


    /* **************************
     * Listeners
     ****************************/

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        // Picks the adapter that matches the visible list: the main one when the search text is
        // empty, otherwise the search one. It then reads the room id at that position. In normal
        // mode the room opens with its cached type. In the other modes the tap goes to setCheck on
        // that same adapter, and getCheckedRoom later merges both adapters' checks.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            long roomId = -1;

            if (Strings.isNullOrEmpty(cetSearchChatRoom.getText())) {
                roomId = adapter.getItemId(position);
            }
            else {
                roomId = searchAdapter.getItemId(position);
            }

            Log.d(TAG, "onItemClick (line 412): selected roomId = " + roomId);

            if (viewType == ChatListFragment.TYPE_NORMAL) {
                int roomType = ChatRoomDataHandler.getRoomType(getActivity(), roomId);
                enterRoom(roomId, roomType);
            }
            else {
                if (Strings.isNullOrEmpty(cetSearchChatRoom.getText())) {
                    adapter.setCheck(roomId);
                }
                else {
                    searchAdapter.setCheck(roomId);
                }

            }
        }
    };

    /**
     * Reads the room id, type, member JSON and notification flag from the pressed row's cursor,
     * then offers a list of actions that depends on the room type. Every variant offers open, a
     * notification toggle, and leave with confirmation. Type 1 rooms also get a secret-chat entry
     * when the stored preference allows it. Returning true marks the long press as handled, so no
     * item click follows.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = null;

            if (Strings.isNullOrEmpty(cetSearchChatRoom.getText())) {
                cursor = (Cursor) adapter.getItem(position);
            }
            else {
                cursor = (Cursor) searchAdapter.getItem(position);
            }

            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from
            // the provider's result, instead of reading a wrong index.
            final long roomId = cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
            final int roomType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            final String members = cursor.getString(cursor.getColumnIndexOrThrow("members"));
            final int notiAllow = cursor.getInt(cursor.getColumnIndexOrThrow("notiAllow"));

            // DOC : 1:1 방인 경우 시크릿채팅방 여부에 따라 ContextMenu를 다르게 만든다.
            if (roomType == 1) {
                if (GlobalSharedPreference.isSecretChat(getActivity())) {
                    String[] items = new String[]{
                            getString(R.string.start_chat),
                            getString(R.string.drawer_start_secret_chat),
                            notiAllow == 1 ? getString(R.string.turn_off_noti) : getString(R.string.turn_on_noti),
                            getString(R.string.chat_exit_title)
                    };

                    AlertDialog ad = new AlertDialog.Builder(getActivity())
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The indexes follow the four-item array above, so adding or
                                    // reordering entries there must be matched here.
                                    switch (which) {
                                        case 0: {
                                            enterRoom(roomId, roomType);
                                            break;
                                        }

                                        case 1: {
                                            // Each member parsed from the row's member JSON
                                            // becomes an invitee, and a room of type 2 is
                                            // requested. The CreateRoomEvent reply stores it, and
                                            // opens it only if the fragment is in normal mode.
                                            ArrayList<MemberInfo> memberInfoList = ChatUtils.getMemberInfoList(members);
                                            ArrayList<Invitee> inviteeList = new ArrayList<>();

                                            for (MemberInfo memberInfo : memberInfoList) {
                                                inviteeList.add(new Invitee(memberInfo.getEnterId(),
                                                        memberInfo.getMemberKey(), memberInfo.getMemberName()));
                                            }

                                            requestCreateRoom(inviteeList, 2);

                                            break;
                                        }

                                        case 2: {
                                            ((BaseActionBarChattingActivity) getActivity()).mChattingService.
                                                    requestRoomNotiState(roomId, (notiAllow == 1) ? 0 : 1);
                                            break;
                                        }

                                        case 3: {
                                            DialogManager.showQuestionDialog(getActivity(),
                                                    getString(R.string.chat_exit_title),
                                                    getString(R.string.chat_exit_body),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ((BaseActionBarChattingActivity) getActivity())
                                                                    .mChattingService.requestRoomLeave(roomId);
                                                        }
                                                    }, null);
                                            break;
                                        }
                                    }
                                }
                            }).create();

                    ad.show();
                }
                else {
                    String[] items = new String[]{
                            getString(R.string.start_chat),
                            notiAllow == 1 ? getString(R.string.turn_off_noti) : getString(R.string.turn_on_noti),
                            getString(R.string.chat_exit_title)
                    };

                    AlertDialog ad = new AlertDialog.Builder(getActivity())
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This variant has three entries, so notification and leave
                                    // sit one index lower than in the secret-chat variant.
                                    switch (which) {
                                        case 0: {
                                            enterRoom(roomId, roomType);
                                            break;
                                        }
                                        case 1: {
                                            ((BaseActionBarChattingActivity) getActivity()).mChattingService.
                                                    requestRoomNotiState(roomId, (notiAllow == 1) ? 0 : 1);
                                            break;
                                        }

                                        case 2: {
                                            DialogManager.showQuestionDialog(getActivity(),
                                                    getString(R.string.chat_exit_title),
                                                    getString(R.string.chat_exit_body),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ((BaseActionBarChattingActivity) getActivity())
                                                                    .mChattingService.requestRoomLeave(roomId);
                                                        }
                                                    }, null);
                                            break;
                                        }
                                    }
                                }
                            }).create();

                    ad.show();
                }
            }
            else {
                // Type 3 rooms show a different label for the first entry; the action behind each
                // index is the same as in the plain type 1 menu.
                String[] items = new String[]{
                        roomType == 3 ? getString(R.string.chat_open) : getString(R.string.start_chat),
                        notiAllow == 1 ? getString(R.string.turn_off_noti) : getString(R.string.turn_on_noti),
                        getString(R.string.chat_exit_title)
                };

                AlertDialog ad = new AlertDialog.Builder(getActivity())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: {
                                        enterRoom(roomId, roomType);
                                        break;
                                    }

                                    case 1: {
                                        ((BaseActionBarChattingActivity) getActivity()).mChattingService.
                                                requestRoomNotiState(roomId, (notiAllow == 1) ? 0 : 1);
                                        break;
                                    }

                                    case 2: {
                                        DialogManager.showQuestionDialog(getActivity(),
                                                getString(R.string.chat_exit_title),
                                                getString(R.string.chat_exit_body),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((BaseActionBarChattingActivity) getActivity())
                                                                .mChattingService.requestRoomLeave(roomId);
                                                    }
                                                }, null);
                                        break;
                                    }
                                }
                            }
                        }).create();

                ad.show();
            }

            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called after the leave task ends. If the main adapter then has no rows, the fragment returns
     * to normal mode because nothing is left to select. The progress dialog is dismissed in either
     * case.
     */
    public void onFinish(int errorCode) {
        if (adapter.getCount() == 0) {
            setViewType(TYPE_NORMAL);
        }

        DialogManager.dismissProgressDialog();
    }

    /**
     * Goes through uiHandler so callers off the main thread, such as the RoomListEvent handler
     * through onLoadListFinish, can change the indicator.
     */
    private void showLoading(boolean isVisible)
    {
        Message msg = new Message();
        msg.what = HD_SHOW_LOADING;
        msg.arg1 = isVisible ? 1 : 0;
        uiHandler.sendMessage(msg);
    }

    /**
     * 서버로부터 조회한 결과가 DB에 저장되은 후 호출
     */
    public void onLoadListFinish()
    {
        // Reached from the background RoomListEvent handler, which is why the indicator change is
        // posted rather than applied directly.
        showLoading(false);
        Log.d(TAG, "onLoadListFinish (line 310): showLoading");

        // The room list has just been written to the provider, so the deferred room's type can now
        // be found. The flag is cleared so later list loads do not open the room again.
        if (mShouldEnterRoomAfterBinded) {
            Log.d(TAG, "enter chatroom - onresume with service binded");
            roomTypeOnPush = ChatRoomDataHandler.getRoomType(getActivity(), roomIdOnPush);
            enterRoomOnPush();
            mShouldEnterRoomAfterBinded = false;
        }
    }

    /**
     * Walks the running tasks and returns true as soon as any task's base activity package name
     * contains the given text, otherwise false. On Android 5.0 and later getRunningTasks reports
     * only the caller's own tasks.
     */
    public boolean isActivityRunning(String activityClassName) {
        ActivityManager activityManager =
                (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks =
                activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.baseActivity.getPackageName().contains(activityClassName))
                return true;
        }

        return false;
    }

    /**
     * Only a change to connected starts a connection to the chat server, passing true; a
     * disconnected state does nothing here. The ReconnectionEvent handler makes the same call with
     * false.
     */
    public void onChangeConnection(boolean isConnected) {
        if (isConnected) {
            ChatUtils.connectChatServer(((BaseActionBarChattingActivity)getActivity()).mChattingService,true);
        }
    }

    /**
     * Reuses the activity's own launch intent, pointed at ChatRoomActivity, so extras it already
     * carries go along with roomId and room_type. Because that object stays the activity's intent,
     * its new component and extras remain afterwards. CLEAR_TOP with SINGLE_TOP brings an existing
     * ChatRoomActivity to the front and hands it this intent instead of stacking a new one.
     */
    public void enterRoom(long roomId, int roomType) {
        Intent intent = getActivity().getIntent();
        intent.setClass(getActivity(), ChatRoomActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("roomId", roomId);
        intent.putExtra("room_type", roomType);
        startActivity(intent);
    }

    /**
     * Enters the room 350 ms later on the main looper, then removes the Id extra, so the next
     * onResume reads 0 and does not open the room again.
     */
    public void enterRoomOnPush() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                enterRoom(roomIdOnPush, roomTypeOnPush);
                getActivity().getIntent().removeExtra("Id");
            }
        }, 350);
    }


    /**
     * Takes the mode from the adapter, not from the field. It uses up a back press only to leave
     * edit mode; normal and share modes return false so the host handles back.
     */
    @Override
    public boolean wantHandleBack() {
        if (adapter != null && adapter.getViewType() == TYPE_EDIT) {
            setViewType(TYPE_NORMAL);
            return true;
        }

        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered on the attaching activity and unregistered from the activity in onDetach. The
        // two calls must stay paired, because unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        super.onAttach(activity);
        activity.registerReceiver(mGroupImageReceiver, new IntentFilter("kr.pelvomex.k_messenger.ACTION_GROUP_IMAGE_GENERATE_FINISHED"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mGroupImageReceiver);
    }

    /* **************************
     * Events
     ****************************/
    @Subscribe
    public void onEventMainThread(ChatAuthSuccessEvent event)
    {
        Log.d(TAG, "onEventMainThread (line 490): chatAuthSuccessEvent");
    }

    /* **************************
     * Chatsocket 요청 기능 함수들
     ****************************/

    /**
     * 체크된 방리스트를 리턴합니다.
     */
    public ArrayList<Long> getCheckedRoom() {
        // Merges the checks of both adapters, main first, and skips search ids already present so
        // each room appears once. Example: main [4, 9] and search [9, 12] give [4, 9, 12]. The
        // main adapter must exist before this is called.
        ArrayList<Long> checked = new ArrayList<>(adapter.getCheckedRoomList());
        if (searchAdapter != null) {
            for (Long roomId : searchAdapter.getCheckedRoomList()) {
                if (!checked.contains(roomId)) checked.add(roomId);
            }
        }
        return checked;
    }

    /**
     * 방 생성 요청 함수
     */
    public void requestCreateRoom(ArrayList<Invitee> inviteeList, int type) {
        // The type is passed straight through to the service; the long-press secret-chat entry
        // uses 2. The result comes back as a CreateRoomEvent.
        if (((BaseActionBarChattingActivity)getActivity()).isBound()) {
            ((BaseActionBarChattingActivity)getActivity()).mChattingService.requestCreateRoom(inviteeList, type);
        }
        else {
            Log.w(TAG, "requestCreateRoom() : NOT BOUND");
        }
    }

    /**
     * Either adapter may still be null, for example the search adapter before any search, so each
     * is checked on its own.
     */
    private void resetCheckState() {
        if (adapter != null) {
            adapter.resetCheckState();
        }

        if (searchAdapter != null) {
            searchAdapter.resetCheckState();
        }
    }

    public void requestRoomLeave() {
        // Runs on the thread pool executor so the per-room waits happen off the main thread. The
        // checked list is captured now, before onPostExecute resets the check state.
        new RoomLeaveAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getCheckedRoom());
    }

    /**
     * Starts this app's group image service with the room id and a long array of member keys in
     * list order. A non-positive id or an empty or null member list is logged and skipped.
     * setPackage makes the implicit service intent explicit to this app, which startService
     * requires from Android 5.0 on.
     */
    private void requestSyncGroupImage(final long roomId, final ArrayList<MemberInfo> memberInfoList) {
        if (roomId <= 0 || memberInfoList == null || memberInfoList.size() <= 0) {
            Log.e(TAG, "requestSyncGroupImage() : invalid param, roomId : " + roomId);
            return;
        }

        Intent requestIntent = new Intent("kr.pelvomex.k_messenger.ACTION_SYNC_GROUP_IMAGE");
        requestIntent.putExtra("room_id", roomId);
        long[] members = new long[memberInfoList.size()];
        for (int i  = 0; i < memberInfoList.size(); i++) {
            members[i] = memberInfoList.get(i).getMemberKey();
        }
        requestIntent.setPackage(getActivity().getPackageName());
        requestIntent.putExtra("extra_member_ids", members);
        getActivity().startService(requestIntent);
    }

    /* **************************
     * Sockets
     ****************************/

    @Subscribe
    public void onEventBackgroundThread(RoomListEvent event)
    {
        // An empty main adapter means no cached rows are shown, so the whole server list is
        // bulk-inserted. Otherwise each room is looked up by enterprise, user and room id, then
        // updated when found or inserted when not. Afterwards the loading state is finished, the
        // pager is refreshed, and group images are requested for every cached room.
        Log.d(TAG, "RoomListLog RoomList = " + event.getRoomList().toString());

        List<Room> roomList = event.getRoomList();

        HashMap<Long, Room> roomMap = new HashMap<>();

        for(Room room : roomList) roomMap.put(room.getRoom(),room);


        if (adapter.getCount() == 0) {
            ChatRoomDataHandler.bulkInsertRoom(getActivity(), event.getRoomList());
        }
        else {
            for(Room room : roomList) {
                String whereClause = "enterprise_id = ? AND user_key = ? AND roomId = ?";
                String[] whereArgs = new String[]{
                        String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                        String.valueOf(GlobalSharedPreference.getUserKey(getActivity())),
                        String.valueOf(room.getRoom())
                };

                Cursor c = getActivity().getContentResolver().query(CoolChatProvider.ChatRoomTable.CONTENT_URI, null,
                        whereClause, whereArgs, null);



                // A null cursor skips that room entirely, neither updating nor inserting it.
                if (c != null) {

                    if (c.moveToFirst()) {
                        // 해당 방이 있을 때 코드.
                        // The room have saved data already.
                        ChatRoom r = ChatRoom.of(room);
                        ChatRoomDataHandler.updateRoom(getActivity(), r);

                        c.close();
                    }
                    else {
                        // 해당 방이 없을 때 추가
                        c.close();
                        ChatRoom r = ChatRoom.of(room);
                        ChatRoomDataHandler.insertRoom(getActivity(), r);
                    }
                }
            }
        }

        onLoadListFinish();
        refreshViewPager();
        profileImageSync();
    }

    /**
     * Collects the id of every cached room for this enterprise and user and sends them to the
     * service; an empty cache sends an empty list. The reply arrives as an EraserRoomSyncEvent,
     * whose handler deletes the listed ids.
     */
    private void eraserRoomSync(){
        List<Long> roomKeys = new ArrayList<>();

        String whereClause = "enterprise_id = ? AND user_key = ?";
        String[] whereArgs = new String[] {
                String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                String.valueOf(GlobalSharedPreference.getUserKey(getActivity()))
        };

        Cursor c = getActivity().getContentResolver()
                .query(CoolChatProvider.ChatRoomTable.CONTENT_URI, null,
                        whereClause,
                        whereArgs, null);

        if(c!=null){
            if(c.moveToFirst()) {
                do{
                    roomKeys.add(Long.valueOf(c.getLong(c.getColumnIndexOrThrow("roomId"))));

                }while(c.moveToNext());
            }
            c.close();
        }

        if (((BaseActionBarChattingActivity)getActivity()).isBound()) {
            ((BaseActionBarChattingActivity)getActivity()).mChattingService.requestEraserRoomSync(roomKeys);
        }
        else {
            Log.w(TAG, "loadChatRoomList() : NOT BOUND");
        }
    }

    @Subscribe
    public void onEventBackgroundThread(EraserRoomSyncEvent event)
    {
        // Runs off the main thread and deletes each listed room from the provider one by one; an
        // empty list changes nothing.
        Log.d(TAG, "EraserRoomSyncEvent (line 658): " + event.toString());
        List<Long> roomIdList = event.getRoomKeyList();

        for(long roomId : roomIdList){
            ChatRoomDataHandler.deleteRoom(getActivity(), roomId);
        }
    }

    @Subscribe
    public void onEventMainThread(CreateRoomEvent event)
    {
        Log.d(TAG, "onEventMainThread (line 551): CreateRoomEvent " + event.toString());

        // Outside normal mode the event is dropped completely, so the new room is neither cached
        // nor opened by this handler.
        if (viewType != TYPE_NORMAL) {
            return;
        }

        Room room = event.getRoom();
        ChatRoom r = ChatRoom.of(room);
        ChatRoomDataHandler.insertRoom(getActivity(), r);

        long roomIdOnCreated = room.getRoom();
        int roomTypeOnCreated = room.getType();
        String memberList = room.getMembers();

        // Built like enterRoom, reusing the activity's launch intent, but it also passes the
        // member JSON returned with the new room.
        Intent intent = getActivity().getIntent();
        intent.setClass(getActivity(), ChatRoomActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("roomId", roomIdOnCreated);
        intent.putExtra("room_type", roomTypeOnCreated);
        intent.putExtra("members", memberList);

        startActivity(intent);

        // The chat page is selected without animation so the pager is on that page when the user
        // comes back.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).getViewPager().setCurrentItem(MainActivity.TAB_INDEX_CHAT, false);
        }
    }

    @Subscribe
    public void onEventMainThread(RoomLeaveEvent event)
    {
        Log.d(TAG, "onEventBackgroundThread (line 558): RoomLeaveEvent");
        RoomLeave roomLeaveEvent = event.getRoomLeave();

        // Only a leave by this user deletes the cached room, cancels its notification and counts
        // down the leave task's latch. When another member leaves, nothing changes here, although
        // the background handler below still rebuilds the group image.
        if (roomLeaveEvent.getOutMember() == GlobalSharedPreference.getUserKey(getActivity())) {
            ChatRoomDataHandler.deleteRoom(getActivity(), roomLeaveEvent.getRoom());
            CoolchatNotiManager.getInstance().cancelChatNoti(roomLeaveEvent.getRoom());

            if (latch != null) {
                latch.countDown();
            }
        }
    }

    @Subscribe
    public void onEventBackgroundThread(RoomLeaveEvent event)
    {
        // The same RoomLeaveEvent also arrives here off the main thread. It reads the room's
        // member JSON from the provider and asks for a new group image. If the main-thread handler
        // has already deleted the room, no members are found and requestSyncGroupImage just logs
        // and returns.
        RoomLeave roomLeaveEvent = event.getRoomLeave();
        long roomId = roomLeaveEvent.getRoom();

        String memberJsonStr = ChatRoomDataHandler.getRoomMembers(getActivity(), roomId);
        ArrayList<MemberInfo> memberInfoList = ChatUtils.getMemberInfoList(memberJsonStr);

        requestSyncGroupImage(roomId, memberInfoList);
    }

    @Subscribe
    public void onEventBackgroundThread(RoomInviteEvent event)
    {
        // Rebuilds the group image of the invited room from the member list currently stored in
        // the provider.
        long roomId = event.getRoomInvite().getRoom();

        String memberJsonStr = ChatRoomDataHandler.getRoomMembers(getActivity(), roomId);
        ArrayList<MemberInfo> memberInfoList = ChatUtils.getMemberInfoList(memberJsonStr);

        requestSyncGroupImage(roomId, memberInfoList);
    }

    @Subscribe
    public void onEventBackgroundThread(RequestRoomListIndividual event) {

        // Forwards a single-room refresh to the service; the reply arrives as a
        // RoomListIndividualEvent, which inserts or updates that room.
        long room = event.getRoom();

        if (((BaseActionBarChattingActivity)getActivity()).isBound()) {
            ((BaseActionBarChattingActivity)getActivity()).mChattingService.requestRoomListIndividual(room);
        }
        else {
            Log.w(TAG, "onEventMainThread(TalkEvent) : NOT BOUND #1");
        }
    }

    @Subscribe
    public void onEventMainThread(TalkEvent event) {
        Log.d(TAG, " onEventMainThread (line 579): TalkEvent");

        // Both this handler and the RefreshTabEvent handler only post a pager refresh through
        // uiHandler.
        refreshViewPager();
    }

    @Subscribe
    public void onEventMainThread(RefreshTabEvent event) {
        refreshViewPager();
    }

    private void profileImageSync()
    {
        // Requests a group image for every room returned by getAllRoom. Rooms whose member JSON
        // yields no members are skipped inside requestSyncGroupImage.
        Log.d(TAG, "profileImageSync (line 1118): ");
        List<Room> roomList = ChatRoomDataHandler.getAllRoom(getActivity());
        for (Room room : roomList) {
            requestSyncGroupImage(room.getRoom(), ChatUtils.getMemberInfoList(room.getMembers()));
        }
    }



    @Subscribe
    public void onEventMainThread(RoomListIndividualEvent event)
    {
        Log.d(TAG, "onEventMainThread (line 697): RoomListIndividualEvent");
        Room room = event.getRoom();

        // Upserts by room id: an existing row is updated in place, otherwise a new row is
        // inserted.
        if (ChatRoomDataHandler.isRoomExist(getActivity(), room.getRoom())) {
            ChatRoomDataHandler.updateRoom(getActivity(), ChatRoom.of(room));
        }
        else {
            ChatRoomDataHandler.insertRoom(getActivity(), ChatRoom.of(room));
        }
    }

    @Subscribe
    public void onEventMainThread(RoomNotiEvent event) {
        Log.d(TAG, "onEventMainThread (line 712): RoomNotiEvent");
        RoomNotiState roomNoti = event.getRoomNotiState();
        // Stores the reported status as the room's notiAllow. The long-press menu reads that value
        // to choose between the turn-on and turn-off labels.
        ChatRoomDataHandler.setNotiAllow(getActivity(), roomNoti.getRoom(), roomNoti.getStatus());
    }

    @Subscribe
    public void onEventMainThread(RefreshEvent event)
    {
        Log.d(TAG, "onEventMainThread (line 727): RefreshEvent");

        // Invalidating the adapter makes the list rebind every row, so changed profile data shows
        // up.
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }

        ArrayList<Long> memberKeyList = event.getMemberKeyList();
        // When member keys are given, they are copied into a long array and sent to
        // GroupImageService with the profile-changed action; a null or empty list starts no
        // service.
        if (memberKeyList != null && memberKeyList.size() > 0) {
            long[] memberIds = new long[memberKeyList.size()];

            for (int i = 0; i < memberKeyList.size(); i++) {
                memberIds[i] = memberKeyList.get(i).longValue();
            }

            Intent prIntent = new Intent(getActivity(), GroupImageService.class);
            prIntent.setAction("kr.pelvomex.k_messenger.ACTION_MEMBER_PROFILE_CHANGED");
            prIntent.setPackage(getActivity().getPackageName());
            prIntent.putExtra("extra_member_ids", memberIds);
            getActivity().startService(prIntent);
        }
    }

    @Subscribe
    public void onEventMainThread(RefreshProfileImage event)
    {
        Log.d(TAG, "onEventMainThread (line 732): RefreshProfileImage");
        ImageLoaderService.getInstance().checkLatestImage();
    }

    @Subscribe
    public void onEventMainThread(EnterNotifyEvent event)
    {
        Log.d(TAG, "onEventMainThread (line 696): EnterNotifyEvent " + event.toString());
        // The stored notification counter goes up by one before the notification is posted; for
        // example, a stored 3 becomes 4.
        int newNotiCount = GlobalSharedPreference.getNotiCount(getActivity()) + 1;
        GlobalSharedPreference.setNotiCount(getActivity(), newNotiCount);

        long id = event.getNotiId();
        String name = event.getTitle();

        CoolchatNotiManager.getInstance().notifyTalkEvent(getActivity(), name, id, 2);
        refreshViewPager();
    }

    public void onEventMainThread(RoomNameChangeEvent event) {
        Log.e(TAG,"onEventMainThread (line 888): RoomNameChangeEvent " + event.toString());
        // Writes the new name into the cached room row identified by the event's room id.
        ChatRoomDataHandler.updateRoomName(getActivity(),event.getRoomNameChange().getRoom(), event.getRoomNameChange().getName());
    }


    @Subscribe
    public void onEventBackgroundThread(ServiceRenewalEvent event)
    {
        Log.d(TAG, "onEventBackgroundThread (line 832): " + event.toString());
        // Fetches server settings over HTTP off the main thread and stores six values in shared
        // preferences. All six are read before any is written, so a missing key or a malformed
        // value throws before the first write and leaves every preference unchanged. A null
        // response skips everything. useSecretChat decides whether type 1 rooms get the
        // secret-chat entry in the long-press menu.
        String enCode = GlobalSharedPreference.getEnterpriseCode(getActivity());
        JSONObject jsonObject = ChatHttpClientUtils.getServerInfo(enCode);

        if( jsonObject != null )
        {
            try {
                jsonObject = jsonObject.getJSONObject("data");

                int messagePeriod   = jsonObject.getInt("messagePeriod");
                int chatPeriod      = jsonObject.getInt("chatPeriod");
                int filePeriod      = jsonObject.getInt("filePeriod");
                int transferLimit   = jsonObject.getInt("transferLimit");
                int msgTransferLimit = jsonObject.getInt("msgTransferLimit");
                boolean useSecretChat = jsonObject.getBoolean("useSecretChat");

                GlobalSharedPreference.setMessagePeriod(getActivity(), messagePeriod);
                GlobalSharedPreference.setChatPeriod(getActivity(), chatPeriod);
                GlobalSharedPreference.setFilePeriod(getActivity(), filePeriod);
                GlobalSharedPreference.setTransferLimit(getActivity(), transferLimit);
                GlobalSharedPreference.setMsgTransferLimit(getActivity(), msgTransferLimit);
                GlobalSharedPreference.setSecretChat(getActivity(), useSecretChat);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "onEventBackgroundThread (line 856): Service 정보 갱신 완료");
    }

    /**
     * Sends one leave request per room and waits up to 500 ms after each for the latch. The latch
     * starts at the list size, and await returns early only when the count reaches zero, so in
     * practice only the last wait can end early. Example: three rooms take up to about 1.5 s.
     * Rooms are skipped with a warning while the service is unbound.
     */
    public class RoomLeaveAsyncTask extends AsyncTask<ArrayList<Long>, Void, Void> {
        @Override
        protected Void doInBackground(ArrayList<Long>... params) {
            ArrayList<Long> roomIdList = params[0];
            // The shared field is replaced on every run, so the main-thread handler counts down
            // whichever latch belongs to the task running now.
            latch = new CountDownLatch(roomIdList.size());

            try {
                for (long v : roomIdList) {
                    if (((BaseActionBarChattingActivity)getActivity()).isBound()) {
                        ((BaseActionBarChattingActivity)getActivity()).mChattingService.requestRoomLeave(v);
                        latch.await(500, TimeUnit.MILLISECONDS);
                    }
                    else {
                        Log.w(TAG, "RoomLeaveAsyncTask() : NOT BOUND");
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop, so rooms after that point get no leave request;
                // onPostExecute still runs.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the background loop, clearing check marks before
            // onFinish decides whether to leave edit mode.
            resetCheckState();
            onFinish(0);
        }
    }

    @Subscribe
    public void onEventMainThread(ReconnectionEvent event)
    {
        // When the event says not to stop, the service reconnects with false; otherwise a toast
        // reports that server information could not be fetched.
        boolean isStoped = event.getStopReconnect();
        Log.d(TAG, "ReconnectionEvent :: stopReconnect=" + isStoped);

        if (!isStoped) {
            ChatUtils.connectChatServer(((BaseActionBarChattingActivity) getActivity()).mChattingService,false);
        }

        else {
            DialogManager.showSimpleToast(getActivity(), getString(R.string.error_fail_get_server_info));
        }
    }


    public void refreshViewPager() {
        // Callable from any thread; the refresh itself happens in uiHandler on the handler's
        // looper.
        Message msg = new Message();
        msg.what = HD_REFRESH_VIEW_PAGER;
        uiHandler.sendMessage(msg);
    }

    private boolean isPause() {
        return isPause;
    }

    public void setPause(boolean isPause) {
        this.isPause = isPause;
    }


    public void clearExpiredDB() {
        // Passes deleteExpiredRoom a cutoff of now minus the stored chat period in calendar days.
        // Example: with a period of 30, the cutoff is the same clock time 30 days earlier, in
        // milliseconds since the epoch. A period of 0 passes the current time.
        int period = GlobalSharedPreference.getChatPeriod(getActivity());

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -period);

        ChatRoomDataHandler.deleteExpiredRoom(getActivity(), cal.getTimeInMillis());
    }

    @Subscribe
    public void onEventMainThread(ConnStateEvent event)
    {
        // Forwards the connection flag; only a connected state leads to action in
        // onChangeConnection.
        onChangeConnection(event.isConnected());
    }

    @Subscribe
    public void onEventMainThread(TalkUpdateLastChatEvent event)
    {
        TalkUpdateLastChat u = event.getUpdateLastChat();

        long conditionUserKey = u.getMemberKey();

        // 내가 읽은 경우에만 배지와 안 읽은 개수를 갱신
        if(GlobalSharedPreference.getUserKey(getActivity()) == conditionUserKey) {

            // The update's remain value becomes both the badge count and the room's stored unread
            // count.
            int notiChatId = u.getRemain();

            CoolchatNotiManager.getInstance().updateBadge(getActivity(), notiChatId, true);
            ChatRoomDataHandler.setRoomUnreadCount(getActivity(), u.getRoom(), notiChatId);
            Log.d(TAG, "onEventMainThread (line 1189): TalkUpdateLastChatEvent " + notiChatId);

        }
        // The pager refreshes for every update, including those made by other members.
        refreshViewPager();
    }

    @Subscribe
    public void onEventMainThread(MessageMaxCheckEvent event) {
        // Shows a toast with the maximum number of checkable messages carried by the event.
        DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_error_maximum_checked_message, event.getMax()));
    }

    @OnClick(R.id.btn_start_chat)
    public void onClickStartChat() {
        // Opens the first checked room, using main-list checks before search-list checks, then
        // finishes the host activity. With nothing checked it does nothing and the activity stays
        // open.
        ArrayList<Long> roomList = getCheckedRoom();

        if (roomList == null || roomList.size() <= 0) {
            return;
        }

        long roomId = roomList.get(0);
        int roomType = ChatRoomDataHandler.getRoomType(getActivity(), roomId);
        enterRoom(roomId, roomType);
        getActivity().finish();
    }
}
