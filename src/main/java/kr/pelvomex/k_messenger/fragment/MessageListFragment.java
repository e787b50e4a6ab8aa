/*
 * Lists the user's messages from the message content provider and lets the user search them. Two
 * static fields, MSG_LIST_CUR_TYPE (received, sent or unread) and SEARCH_CUR_TYPE (title, content,
 * name or file), are shared by every instance and choose the SQL selection, the title, the search
 * hint and which button looks pressed. Search text is debounced through a Handler. Keyboard show
 * and hide, found from global layout passes, show or hide the search area through a second
 * Handler. Once the host reports its chatting service is bound, the list is loaded and a download
 * is requested; bus events then bulk-insert downloaded rows, drive a progress dialog, forward
 * upload requests and toast read notices.
 */
package kr.pelvomex.k_messenger.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.concurrent.Executors;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.activity.MessageViewActivity;
import kr.pelvomex.k_messenger.activity.MessageWriteActivity;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.db.provider.MessageDataHandler;
import kr.pelvomex.k_messenger.event.Chat.MessageEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageListEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageLogEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageUploadEvent;
import kr.pelvomex.k_messenger.event.Chat.MsgRemainCountEvent;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;
import kr.pelvomex.k_messenger.ui.widget.adapter.MessageAdapter;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.ui.widget.listview.MessageListView;

import org.apache.commons.lang3.StringUtils;

/**
 * Hosted in a MainActivity whose chatting service comes from BaseActionBarChattingActivity;
 * several methods cast getActivity() to those types, so another host would throw
 * ClassCastException.
 */
public class MessageListFragment
        extends BaseChattingFragment
        implements Backable {

    public static final String TAG = "MessageListFrag";

    /**
     * These values index R.array.msg_list_title_array in setMsgListTitle, and loadMessageList and
     * loadSearchedMessageList compare against the literals 1 and 2, so sent must stay 1 and unread
     * 2.
     */
    public static final int TYPE_LIST_RECEIVED = 0;
    public static final int TYPE_LIST_SENT     = 1;
    public static final int TYPE_LIST_UNREAD   = 2;

    /**
     * Only title, name and filename are tested by name in the search queries; any other value,
     * content included, searches msg_contents_txt.
     */
    public static final int TYPE_SEARCH_TITLE    = 10;
    public static final int TYPE_SEARCH_CONTENT  = 11;
    public static final int TYPE_SEARCH_NAME     = 12;
    public static final int TYPE_SEARCH_FILENAME = 13;

    /**
     * Static, so the chosen list and search type outlive this fragment and apply to any new
     * instance; defaults are received (0) and title (10).
     */
    public static int MSG_LIST_CUR_TYPE = 0;
    public static int SEARCH_CUR_TYPE   = 10;

    /**
     * The what codes for mSearchViewHandler.
     */
    private static final int SHOW_SEARCH_VIEW = 0;
    private static final int HIDE_SEARCH_VIEW = 1;

    /**
     * Created on the first load, or whenever the current adapter has no rows; otherwise kept and
     * given the new cursor. Set to null in onDestroyView.
     */
    MessageAdapter mAdapter;

    /**
     * Cursor of the rows on screen. Owned by this fragment: closed before a reload or search and
     * in onDestroyView.
     */
    Cursor         mListCursor;
    PopupWindow    mSearchSelectPopup;
    /**
     * The row id is a log key, so it is turned into a message key before opening the view; false
     * keeps the current list type in the intent.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            openMessageView(MessageDataHandler.getMessageKeyByLogKey(getActivity(), id), false);
        }
    };
    /**
     * Shows a one-item menu (delete); choosing it asks for confirmation, then deletes by the
     * pressed row's log key.
     */
    AdapterView.OnItemLongClickListener  onItemLongClickListener
            = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id)
        {
            final String[] actionTitles = {getString(R.string.delete)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(actionTitles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == 0) {
                        DialogManager.showQuestionDialog(
                                getActivity(),
                                "",
                                getString(R.string.ask_delete_msg),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    { // 확인 클릭시
                                        // delete message
                                        int rowDeleteCount = MessageDataHandler.deleteMessageByLogKey(
                                                getActivity(), id);
                                        // A count of 0 means no row matched the id, so no toast is
                                        // shown.
                                        if (rowDeleteCount > 0) {
                                            DialogManager.showSimpleToast(getActivity(),
                                                    getString(R.string.msg_removed)
                                            );
                                        }
                                    }
                                },
                                null
                        );
                    }
                }
            });
            builder.create().show();

            // Returning true consumes the long press, so the item click listener does not also
            // open the message.
            return true;
        }
    };

    /**
     * Never claims the back press.
     */
    @Override
    public boolean wantHandleBack()
    {
        return false;
    }

    /**
     * These views are null until ButterKnife.bind runs in onViewCreated.
     */
    @BindView(R.id.view_root)
    LinearLayout mRootView;
    @BindView(R.id.cet_search_message)
    ClearableEditText cetSearchMessage;
    @BindView(R.id.mlv_list)
    MessageListView mMsgListView;
    @BindView(R.id.search_area)
    LinearLayout mSearchArea;
    @BindView(R.id.btn_search_by_title)
    Button       mBtnSearchByTitle;
    @BindView(R.id.btn_search_by_content)
    Button       mBtnSearchByContent;
    @BindView(R.id.btn_search_by_name)
    Button       mBtnSearchByName;
    @BindView(R.id.btn_search_by_file)
    Button       mBtnSearchByFile;

    /**
     * Receives what 0 with the search text posted by onTextChanged and runs the search on the
     * thread that created the fragment.
     */
    Handler         mSearchListHandler   = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message)
        {
            String input = (String) message.obj;
            loadSearchedMessageList(input);

            return false;
        }
    });
    /**
     * Applies the last show or hide request posted from the global layout listener.
     */
    private   Handler mSearchViewHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what) {
                case SHOW_SEARCH_VIEW:
                    showSearchArea();
                    break;
                case HIDE_SEARCH_VIEW:
                    hideSearchArea();
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState
    )
    {
        return inflater.inflate(R.layout.fragment_message_list, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Binding must come before initViews, which touches the bound views.
        ButterKnife.bind(this, view);

        initViews();
        // The guard keeps the subscriber from being registered twice when the view is recreated;
        // onDestroyView unregisters it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity()
                .getMenuInflater()
                .inflate(R.menu.message_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The list-switch items change the static type first, because setMsgListTitle and
        // loadMessageList both read it; true closes the old cursor before requerying.
        switch (item.getItemId()) {
            case R.id.action_btn_new_message:
                startActivity(new Intent(getActivity(), MessageWriteActivity.class));
                break;
            case R.id.action_btn_recv_messagelist:
                MSG_LIST_CUR_TYPE = TYPE_LIST_RECEIVED;
                setMsgListTitle();
                loadMessageList(true);
                break;
            case R.id.action_btn_sent_messagelist:
                MSG_LIST_CUR_TYPE = TYPE_LIST_SENT;
                setMsgListTitle();
                loadMessageList(true);
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the title by list type: 0 is the first array entry, 1 the second, 2 the third. The
     * array must have an entry for every type set.
     */
    public void setMsgListTitle()
    {

        ((MainActivity) getActivity()).setMainActivityTitle(
                getResources().getStringArray(R.array.msg_list_title_array)[MSG_LIST_CUR_TYPE]
        );

    }

    public void initViews()
    {

        cetSearchMessage.showLeftIcon(true);

        // Every change removes the pending search and posts a new one 350 ms later. Typing "a",
        // "ab", "abc" within 350 ms runs one search, for "abc", 350 ms after the last key.
        cetSearchMessage.setWatcher(new ClearableEditText.ClearableEditTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2)
            {
                mSearchListHandler.removeMessages(0);
                Message msg = mSearchListHandler.obtainMessage(0);
                msg.obj = text.toString();
                mSearchListHandler.sendMessageDelayed(msg, 350);
            }

            @Override
            public void afterTextChanged(Editable text)
            {

            }
        });

        // SEARCH_CUR_TYPE is static, so the hint matches the type chosen in any earlier instance.
        setSearchHint();
        setSearchAreaEvent();
    }

    public void setSearchAreaEvent()
    {

        // Runs on each layout pass. If the window's visible bottom is more than 100 px above the
        // root height, the keyboard is taken to be open. Root 1920 px and visible bottom 1100 px
        // give 820 > 100, so the area is shown, but only when the pager is on page 1.
        mRootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout()
                    {
                        Rect r = new Rect();
                        mRootView.getWindowVisibleDisplayFrame(r);

                        // soft keyboard shown while the message page is current
                        if ((mRootView.getRootView().getHeight() - r.bottom > 100)
                                && ((MainActivity) getActivity()).getViewPager().getCurrentItem()
                                   == 1) {
                            // Removing the opposite request first means that, after a burst of
                            // layout passes within 300 ms, only the last state is applied.
                            mSearchViewHandler.removeMessages(HIDE_SEARCH_VIEW);
                            mSearchViewHandler.sendEmptyMessageDelayed(SHOW_SEARCH_VIEW, 300);
                        } else {
                            mSearchViewHandler.removeMessages(SHOW_SEARCH_VIEW);
                            mSearchViewHandler.sendEmptyMessageDelayed(HIDE_SEARCH_VIEW, 300);
                        }
                    }
                });

        // Acts on ACTION_DOWN and returns true. This consumes the touch, so the button's own click
        // and pressed handling never run, and searchBtnClicked sets the pressed state by hand.
        // SEARCH_CUR_TYPE is set before the call because the hint and query read it.
        mBtnSearchByTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SEARCH_CUR_TYPE = TYPE_SEARCH_TITLE;
                    searchBtnClicked(mBtnSearchByTitle);
                }
                return true;
            }
        });

        mBtnSearchByContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SEARCH_CUR_TYPE = TYPE_SEARCH_CONTENT;
                    searchBtnClicked(mBtnSearchByContent);
                }
                return true;
            }
        });

        mBtnSearchByName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SEARCH_CUR_TYPE = TYPE_SEARCH_NAME;
                    searchBtnClicked(mBtnSearchByName);
                }
                return true;
            }
        });

        mBtnSearchByFile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SEARCH_CUR_TYPE = TYPE_SEARCH_FILENAME;
                    searchBtnClicked(mBtnSearchByFile);
                }
                return true;
            }
        });
    }

    /**
     * Reruns the search only when the box has text, so switching type with an empty box changes
     * just the hint and pressed state. Then exactly one button is left pressed.
     */
    public void searchBtnClicked(Button clickedButton)
    {
        setSearchHint();

        if (!StringUtils.isEmpty(cetSearchMessage.getEditText().getText().toString())) {
            loadSearchedMessageList(cetSearchMessage.getEditText().getText().toString());
        }

        mBtnSearchByTitle.setPressed(false);
        mBtnSearchByContent.setPressed(false);
        mBtnSearchByName.setPressed(false);
        mBtnSearchByFile.setPressed(false);

        clickedButton.setPressed(true);
    }

    /**
     * Rebuilds the pressed state from SEARCH_CUR_TYPE each time the area appears, so the button
     * shown pressed matches the type in use. A value outside the four types leaves the buttons as
     * they were.
     */
    public void showSearchArea()
    {
        switch (SEARCH_CUR_TYPE) {
            case TYPE_SEARCH_TITLE:
                for (Button btn : new Button[]{mBtnSearchByContent, mBtnSearchByName, mBtnSearchByFile})
                    btn.setPressed(false);
                mBtnSearchByTitle.setPressed(true);

                break;
            case TYPE_SEARCH_CONTENT:
                for (Button btn : new Button[]{mBtnSearchByTitle, mBtnSearchByName, mBtnSearchByFile})
                    btn.setPressed(false);
                mBtnSearchByContent.setPressed(true);

                break;

            case TYPE_SEARCH_NAME:
                for (Button btn : new Button[]{mBtnSearchByTitle, mBtnSearchByContent, mBtnSearchByFile})
                    btn.setPressed(false);
                mBtnSearchByName.setPressed(true);

                break;
            case TYPE_SEARCH_FILENAME:
                for (Button btn : new Button[]{mBtnSearchByTitle, mBtnSearchByContent, mBtnSearchByName})
                    btn.setPressed(false);
                mBtnSearchByFile.setPressed(true);

                break;
        }

        mSearchArea.setVisibility(View.VISIBLE);
    }

    public void hideSearchArea()
    {
        mSearchArea.setVisibility(View.GONE);
    }

    /**
     * A value outside the four types leaves the current hint unchanged.
     */
    public void setSearchHint()
    {
        switch (SEARCH_CUR_TYPE) {
            case TYPE_SEARCH_TITLE:
                cetSearchMessage.getEditText()
                        .setHint(R.string.search_message_hint_with_title);
                break;
            case TYPE_SEARCH_CONTENT:
                cetSearchMessage.getEditText()
                        .setHint(R.string.search_message_hint_with_content);
                break;

            case TYPE_SEARCH_NAME:
                cetSearchMessage.getEditText()
                        .setHint(R.string.search_message_hint_with_name);
                break;
            case TYPE_SEARCH_FILENAME:
                cetSearchMessage.getEditText()
                        .setHint(R.string.search_message_hint_with_filename);
                break;
        }
    }

    /**
     * alertType 4 on the host's intent opens the message with key Id (default 0) and forces the
     * received list type. The extras are removed afterwards, so later resumes do not open it
     * again.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume: ");
        if (getActivity().getIntent()
                    .getIntExtra("alertType", 0) == 4) {
            openMessageView(getActivity().getIntent()
                            .getLongExtra("Id", 0), true
            );
            getActivity().getIntent()
                    .removeExtra("Id");
            getActivity().getIntent()
                    .removeExtra("alertType");
        }
    }

    /**
     * false keeps the old cursor open until a new one is in place; it is closed below only when a
     * new adapter is built.
     */
    @Override
    public void onResumeWithServiceBinded()
    {
        loadMessageList(false);
    }

    /**
     * Selection by list type: sent (1) is recipient_type = "0"; unread (2) is recipient_type !=
     * "0" and is_read = "0"; anything else, received included, is recipient_type != "0". Each is
     * limited to the enterprise id and user key from preferences and sorted newest first.
     */
    private void loadMessageList(boolean closePrevCursor)
    {
        String query;
        String[] queryParams;
        // After this close, prevCursor below points at a closed cursor, which is why the later
        // close checks isClosed.
        if (closePrevCursor && mListCursor != null)
            mListCursor.close();
        if (MSG_LIST_CUR_TYPE == 1) {
            query = "enterprise_id = ? AND user_key = ? AND recipient_type = ?";
            queryParams = new String[] {
                    String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                    String.valueOf(GlobalSharedPreference.getUserKey(getActivity())),
                    "0"
            };
        } else if (MSG_LIST_CUR_TYPE == 2) {
            query = "enterprise_id = ? AND user_key = ? AND recipient_type != ? AND is_read = ?";
            queryParams = new String[] {
                    String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                    String.valueOf(GlobalSharedPreference.getUserKey(getActivity())),
                    "0","0"
            };
        } else {
            query = "enterprise_id = ? AND user_key = ? AND recipient_type != ?";
            queryParams = new String[] {
                    String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                    String.valueOf(GlobalSharedPreference.getUserKey(getActivity())),
                    "0"
            };
        }
        Cursor prevCursor = mListCursor;
        mListCursor = getActivity().getContentResolver().query(
                CoolChatProvider.MessageTable.CONTENT_URI,
                null,
                query,
                queryParams,
                "send_date DESC"
        );
        // A missing or empty adapter is replaced, and the click and long-click listeners are
        // attached again to the new one.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mAdapter.changeCursor(mListCursor);
        } else {

            mAdapter = new MessageAdapter(getActivity(), mListCursor, true);
            mMsgListView.setAdapter(mAdapter);
            mMsgListView.setOnItemClickListener(onItemClickListener);
            mMsgListView.setOnItemLongClickListener(onItemLongClickListener);
            if (prevCursor != null && !prevCursor.isClosed())
                prevCursor.close();
        }

        // After the local query, asks the bound service for messages using the four latest keys
        // saved in preferences. When the service is not bound, only a warning is logged.
        if (getActivity() instanceof BaseActionBarChattingActivity) {
            if (((BaseActionBarChattingActivity) getActivity()).isBound()) {
                Log.d(TAG, "loadMessageList: call requestMessagesDownload()");
                ((BaseActionBarChattingActivity) getActivity()).mChattingService.requestMessagesDownload(
                        GlobalSharedPreference.getMsgLatestMsgKey(getActivity()),
                        GlobalSharedPreference.getMsgLatestRecvStatusKey(getActivity()),
                        GlobalSharedPreference.getMsgLatestScheduleSendKey(getActivity()),
                        GlobalSharedPreference.getMsgLatestReadStatusKey(getActivity())
                );
            } else {
                Log.w(TAG, "loadRecvMessageList: NOT BOUND");
            }
        }

    }

    /**
     * Always closes the current cursor first. Empty input falls back to the unfiltered list.
     * Otherwise one LIKE clause is added for the chosen search type. For example, the sent list, a
     * name search and input "kim" add recipient LIKE '%kim%'. The input is bound as a parameter,
     * but a % or _ typed in it still acts as a wildcard.
     */
    private void loadSearchedMessageList(String input)
    {
        if (mListCursor != null) {
            mListCursor.close();
        }
        if (!input.isEmpty()) {
            String query;
            String[] queryParams;

            // In the sent list a name search matches the recipient column; the other lists match
            // sender_name.
            if (MSG_LIST_CUR_TYPE == 1) {
                query = "enterprise_id = ? AND user_key = ? "
                        + "AND recipient_type = ? ";

                if (SEARCH_CUR_TYPE == TYPE_SEARCH_NAME)
                    query += "AND recipient LIKE ?";
                else if (SEARCH_CUR_TYPE == TYPE_SEARCH_FILENAME)
                    query += "AND file_path LIKE ?";
                else if (SEARCH_CUR_TYPE == TYPE_SEARCH_TITLE)
                    query += "AND msg_title LIKE ?";
                else
                    query += "AND msg_contents_txt LIKE ?";

                queryParams = new String[] {
                        String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                        String.valueOf(GlobalSharedPreference.getUserKey(getActivity())),
                        "0",
                        "%" + input + "%"
                };
            } else if (MSG_LIST_CUR_TYPE == 2) {
                query = "enterprise_id = ? AND user_key = ? "
                        + "AND recipient_type != ? AND is_read = ? ";
                if (SEARCH_CUR_TYPE == TYPE_SEARCH_NAME)
                    query += "AND sender_name LIKE ?";
                else if (SEARCH_CUR_TYPE == TYPE_SEARCH_FILENAME)
                    query += "AND file_path LIKE ?";
                else if (SEARCH_CUR_TYPE == TYPE_SEARCH_TITLE)
                    query += "AND msg_title LIKE ?";
                else
                    query += "AND msg_contents_txt LIKE ?";

                queryParams = new String[] {
                        String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                        String.valueOf(GlobalSharedPreference.getUserKey(getActivity())),
                        "0","0",
                        "%" + input + "%"
                };
            } else {

                query = "enterprise_id = ? AND user_key = ? "
                        + "AND recipient_type != ? ";
                if (SEARCH_CUR_TYPE == TYPE_SEARCH_NAME)
                    query += "AND sender_name LIKE ?";
                else if (SEARCH_CUR_TYPE == TYPE_SEARCH_FILENAME)
                    query += "AND file_path LIKE ?";
                else if (SEARCH_CUR_TYPE == TYPE_SEARCH_TITLE)
                    query += "AND msg_title LIKE ?";
                else
                    query += "AND msg_contents_txt LIKE ?";
                queryParams = new String[] {
                        String.valueOf(GlobalSharedPreference.getEnterpriseId(getActivity())),
                        String.valueOf(GlobalSharedPreference.getUserKey(getActivity())),
                        "0",
                        "%" + input + "%"
                };
            }

            mListCursor = getActivity().getContentResolver().query(
                    CoolChatProvider.MessageTable.CONTENT_URI,
                    null,
                    query,
                    queryParams,
                    "send_date DESC"
            );

            // Same reuse rule as loadMessageList: the adapter is kept only when it already has
            // rows.
            if (mAdapter != null && mAdapter.getCount() > 0) {
                mAdapter.changeCursor(mListCursor);
            } else {
                mAdapter = new MessageAdapter(getActivity(), mListCursor, true);
                mMsgListView.setAdapter(mAdapter);
            }
        } else {
            loadMessageList(true);
        }
    }

    /**
     * Unregisters first so no event arrives once the cursor and adapter are gone. Nulling both
     * makes the next load build a new adapter.
     */
    @Override
    public void onDestroyView()
    {

        if (EventBus.getDefault()
                .isRegistered(this)) {
            EventBus.getDefault()
                    .unregister(this);
        }

        if (mListCursor != null) {
            mListCursor.close();
            mListCursor = null;
        }
        mAdapter = null;

        super.onDestroyView();
    }

    /**
     * Inserts the received batch on a new single-thread executor, off the main thread. The
     * progress dialog is dismissed right away, without waiting for the insert to finish.
     */
    @Subscribe
    public void onEventMainThread(final MessageListEvent event)
    {
        Log.d(TAG, "onEventMainThread: MessageListEvent");

        Executors.newSingleThreadExecutor()
                .execute(new Runnable() {
                    @Override
                    public void run()
                    {
                        MessageDataHandler.bulkInsertMessages(
                                GlobalApplication.INSTANCE,
                                event.msgList
                        );
                    }
                });

        DialogManager.dismissProgressDialog();
    }

    /**
     * Shows or updates the progress dialog with the remaining message count formatted into the
     * string.
     */
    @Subscribe
    public void onEventMainThread(MsgRemainCountEvent event)
    {
        DialogManager.showProgressingDialog(
                getActivity(),
                getString(R.string.prompt_downloading_file),
                String.format(getString(R.string.loading_remain_msg_count), event.getRemainCount())
        );
    }

    @Subscribe
    public void onEventMainThread(MessageEvent event)
    {
        Log.d(TAG, "onEventMainThread: MessageEvent");
    }

    /**
     * Hands the message key to the host's chatting service for upload; the host must be a
     * BaseActionBarChattingActivity with its service set.
     */
    @Subscribe
    public void onEventMainThread(MessageUploadEvent event)
    {
        Log.d(TAG, "onEventMainThread: MessageUploadEvent");
        ((BaseActionBarChattingActivity) getActivity()).mChattingService.uploadMessage(event.getMessageKey());
    }

    /**
     * Read notice: notices about the user's own key are ignored. Otherwise the first member with
     * that key is looked up, and a toast shows their name only when one is found. A SQLException
     * is printed and dropped.
     */
    @Subscribe
    public void onEventMainThread(MessageLogEvent event)
    {
        if (event.getMemberKey() == GlobalSharedPreference.getUserKey(getActivity())) {
            return;
        }
        try {
            Member member = DatabaseHelper.getInstance()
                    .getMemberDao()
                    .queryBuilder()
                    .where()
                    .eq("key", event.getMemberKey())
                    .queryForFirst();

            if (member != null) {
                DialogManager.showSimpleToast(
                        getActivity(),
                        getString(R.string.member_read_msg, member.getName())
                );
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the host's own intent, so any extras already on it go along; the flags reuse an
     * existing MessageViewActivity at the top of the task. A message opened from an alert always
     * passes list type 0.
     */
    public void openMessageView(long msgIdentity, boolean isOutFromAlert)
    {
        Log.d(TAG, "openMessageView: msgIdentity: " + msgIdentity);
        Intent intent = getActivity().getIntent();
        intent.setClass(getActivity(), MessageViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("msgkey", msgIdentity);
        intent.putExtra("msgListType", (!isOutFromAlert) ? MSG_LIST_CUR_TYPE : 0);
        startActivity(intent);
    }
}
