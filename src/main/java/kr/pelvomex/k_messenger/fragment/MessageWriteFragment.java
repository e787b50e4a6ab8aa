/*
 * Drives a compose screen for messages, used for new messages, replies and forwards, with
 * receivers, CC, title, body, an optional scheduled time and file attachments. Fragment arguments
 * seed the receivers, the quoted post and, when forwarding, files already on the server. Tapping
 * the send menu item runs validation and removes CC entries that are also receivers. It then
 * either uploads the attachments through FileDService or calls sendMessage directly. Upload
 * progress and completion arrive as bus events, and the completion event triggers sendMessage. The
 * final MessageEvent closes the screen when the sender's own message succeeded.
 */
package kr.pelvomex.k_messenger.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import io.netty.util.CharsetUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.ProfileImageConfirmActivity;
import kr.pelvomex.k_messenger.activity.SelectMemberActivity;
import kr.pelvomex.k_messenger.activity.attach.file.FileChooserActivity;
import kr.pelvomex.k_messenger.activity.attach.image.MultiImageChooserActivity;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.db.provider.MessageDataHandler;
import kr.pelvomex.k_messenger.event.Chat.MessageEvent;
import kr.pelvomex.k_messenger.event.File.FileMsgUploadEndEvent;
import kr.pelvomex.k_messenger.event.File.FileMsgUploadingEvent;
import kr.pelvomex.k_messenger.model.CommMessage;
import kr.pelvomex.k_messenger.model.request.ReqMessage;
import kr.pelvomex.k_messenger.model.response.ResMessage;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.MsgMemberPopupWindow;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the click listener for the add-receiver, add-CC and add-file buttons and for the
 * attachment and schedule labels. The two member-list labels get their own listeners in
 * onViewCreated. Returning false from wantHandleBack leaves back presses to the host.
 */
public class MessageWriteFragment extends BaseChattingFragment
        implements View.OnClickListener, Backable {
    private static final String TAG = "MessageWriteFrag";
    /**
     * Request code 0 and REQUEST_CODE_CC (1) also serve as the "msgTarType" value sent to the
     * member picker and read back in onActivityResult. putReceiverData switches on that same value
     * to decide which list it fills.
     */
    public static final int REQUEST_CODE_RECEIVER = 0;
    public static final int REQUEST_CODE_CC = 1;

    /**
     * Title prefixes: bindData adds "FW: " only to a non-empty forwarded title, and adds "Re: " to
     * every reply title.
     */
    private static final String PREFIX_REPLY = "Re: ";
    private static final String PREFIX_FORWARD = "FW: ";

    // Views.
    private TextView mTvReceivers;
    private TextView mTvCcs;
    private EditText mEtContent;
    private EditText mEtTitle;
    private WebView mWebViewPost;
    private Button mBtnAddReceivers;
    private Button mBtnAddCcs;
    private Button mBtnAddFile;
    private TextView mTvScheduled;
    private TextView mTvAttachFileInfo;
    private CheckBox mCbScheduled;
    private CheckBox mCbSendToMe;

    // Adapter.
    private AttachFileListAdapter mFileListAdapter;

    // Data.
    private Long myMemberKey; // 사용자 key 값

    /**
     * HTML of the quoted post for replies and forwards, shown in the web view and appended to the
     * body in composeMessageContent. It stays null for a new message, and
     * StringUtils.defaultString turns that null into "".
     */
    private String mMessagePost;

    /**
     * putReceiverData replaces this list as a whole, and the send-to-me listener inserts or
     * removes the user's own key at the front of whichever list is current.
     */
    List<Long> mReceivers = new ArrayList<>();
    /**
     * putReceiverData strips the user's own key from CC, and removeDuplicatedCcsWithReceivers
     * removes any entry also present in mReceivers right before sending.
     */
    List<Long> mCcs = new ArrayList<>();
    /**
     * File host and session id are set either from the forward arguments or from
     * FileMsgUploadEndEvent. composeMessage adds the file list only when this host is non-empty
     * and attachments exist.
     */
    private String mFileHost;
    private int mFileSessionId;
    /**
     * Also the backing list of AttachFileListAdapter, so removals through the adapter change this
     * list directly.
     */
    List<AttachedFile> mAttachedFiles = new ArrayList<>();
    /**
     * Scheduled send time. Each date pick resets it to now plus 10 minutes before the time picker
     * opens, and validation checks it only while the schedule box is checked.
     */
    private Calendar mCalendar;

    // Flags.
    private boolean mIsReply;
    private boolean mIsForward;

    /**
     * Output location handed to the camera, then passed to the confirm screen; cleared when the
     * confirm screen is cancelled.
     */
    private Uri tempUri = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Read before any view exists because the checkbox listeners, putReceiverData and the
        // MessageEvent handler all compare against this key.
        myMemberKey = GlobalSharedPreference.getUserKey(getActivity());

        return inflater.inflate(R.layout.fragment_message_write, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find views.
        mTvReceivers = (TextView) view.findViewById(R.id.message_write_tv_receiver);
        mTvCcs = (TextView) view.findViewById(R.id.message_write_tv_cc);
        mEtContent = (EditText) view.findViewById(R.id.message_write_et_content);
        // Body gets focus first so the later showKeyboard calls open the keyboard for it.
        mEtContent.requestFocus();
        mEtTitle = (EditText) view.findViewById(R.id.message_write_et_title);
        mWebViewPost = (WebView) view.findViewById(R.id.message_write_wv_post);
        mBtnAddReceivers = (Button) view.findViewById(R.id.message_write_btn_add_receiver);
        mBtnAddCcs = (Button) view.findViewById(R.id.message_write_btn_add_cc);
        mBtnAddFile = (Button) view.findViewById(R.id.message_write_btn_add_file);
        mTvScheduled = (TextView) view.findViewById(R.id.message_write_tv_scheduled);
        mTvAttachFileInfo = (TextView) view.findViewById(R.id.message_write_tv_attach_file_info);
        mCbScheduled = (CheckBox) view.findViewById(R.id.message_write_cb_scheduled);
        mCbScheduled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking schedule also unchecks send-to-me, whose own listener then removes
                // the user's key from the receivers. A message to oneself therefore cannot exist
                // without a schedule.
                if (!isChecked && mCbSendToMe.isChecked()) {
                    // 예약을 해제 했는데, 나에게 체크가 되어있다면 해제.
                    mCbSendToMe.setChecked(false);
                }

                // 예약에 대한 시간을 화면에 설정.
                if (!isChecked) {
                    mTvScheduled.setText("");
                }

                // Checking the box opens the date picker; cancelling either dialog unchecks it
                // again through the cancel listener.
                if (isChecked) {
                    // Show simple time picker dialog.
                    showTimeSetDialog();
                }
            }
        });
        mCbSendToMe = (CheckBox) view.findViewById(R.id.message_write_cb_send_to_me);
        mCbSendToMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking send-to-me forces schedule on, which in turn opens the date picker
                // through the schedule listener.
                if (isChecked) {
                    mCbScheduled.setChecked(true);
                    // Inserted at index 0 so the user's own name shows first in the label.
                    mReceivers.add(0, myMemberKey);
                } else if (!isChecked) {
                    mCbScheduled.setChecked(false);
                    // myMemberKey is a Long, so this resolves to remove(Object) and drops the
                    // first matching key, not the element at an index.
                    mReceivers.remove(myMemberKey);
                }

                // UI update.
                mTvReceivers.setText(ChatUtils.getMembersString(mReceivers));
            }
        });

        // Init calendar.
        mCalendar = GregorianCalendar.getInstance();

        // Set WebView settings.
        mWebViewPost.getSettings();
        mWebViewPost.setBackgroundColor(Color.TRANSPARENT);
        // A touch on the quoted post moves focus to the body and opens the keyboard. Returning
        // true consumes the touch, so the web view itself receives none of it.
        mWebViewPost.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mEtContent.requestFocus();
                showKeyboard();
                return true;
            }
        });

        // Set on click listeners.
        int[] tvIds = new int[]{
                R.id.message_write_tv_receiver,
                R.id.message_write_tv_cc
        };
        // Both member labels open a popup listing the current members of their own list.
        for (int tvId : tvIds) {
            view.findViewById(tvId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Compose information.
                    final List<Long> receivers;
                    if (view.getId() == R.id.message_write_tv_receiver) {
                        receivers = mReceivers;
                    } else {
                        receivers = mCcs;
                    }

                    // An empty list shows no popup at all.
                    if (receivers == null || receivers.isEmpty()) {
                        // Do not handle any event.
                        return;
                    }

                    new MsgMemberPopupWindow.Builder(getActivity())
                            .setData(receivers)
                            .setParent(view)
                            .show();
                }
            });
        }

        int[] btnIds = new int[]{
                R.id.message_write_btn_add_receiver,
                R.id.message_write_btn_add_cc,
                R.id.message_write_btn_add_file,
                R.id.message_write_tv_attach_file_info,
                R.id.message_write_tv_scheduled,
        };
        // These five views route to onClick below, which switches on the view id.
        for (int btnId : btnIds) {
            view.findViewById(btnId).setOnClickListener(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Required for onCreateOptionsMenu to be called, which supplies the send action.
        setHasOptionsMenu(true);

        // Init data.
        Bundle args = getArguments();
        // Arguments are optional; without them the screen starts as a blank new message and only
        // the keyboard is shown.
        if (args != null) {
            mIsReply = args.getBoolean("reply", false);
            mIsForward = args.getBoolean("forward", false);
            String senderName = args.getString("sender_name", "");
            String title = args.getString("title", "");
            String content = args.getString("message", "");
            String plainText = args.getString("plain_msg", "");

            List<Long> receivers = null;
            // The long arrays are boxed into fixed-size lists. putReceiverData copies them into a
            // new ArrayList before any change, so the fixed size is never hit.
            if (args.containsKey("receivers")) {
                long[] receiverArray = args.getLongArray("receivers");
                Long[] boxedArray = ArrayUtils.toObject(receiverArray);
                receivers = Arrays.asList(boxedArray);
            }

            List<Long> ccs = null;
            if (args.containsKey("ccs")) {
                long[] ccArray = args.getLongArray("ccs");
                Long[] boxedArray = ArrayUtils.toObject(ccArray);
                ccs = Arrays.asList(boxedArray);
            }

            // Forwarded attachments come as a JSON list of name and size. They are built with the
            // two-argument constructor, so they carry no Uri.
            if (mIsForward) {
                String filePathJson = args.getString("file_path");
                if (!StringUtils.isEmpty(filePathJson)) {
                    try {
                        Gson gson = new Gson();
                        // TypeToken keeps the generic element type so Gson builds CommMessage.File
                        // objects instead of maps.
                        List<CommMessage.File> fileList = gson.fromJson(filePathJson,
                                new TypeToken<List<CommMessage.File>>() {}.getType());
                        for (CommMessage.File file : fileList) {
                            this.mAttachedFiles.add(new AttachedFile(file.getName(), file.getSize()));
                        }

                        mFileHost = args.getString("file_host");
                        mFileSessionId = args.getInt("session_id", 0);
                        // Refreshes the attachment label with the count and total size of the
                        // forwarded files.
                        updateUploadFilesInfo();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Bind data.
            bindData(receivers, ccs, title, content, plainText, senderName);
        }

        // Show keyboard.
        mEtContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted with a 50 ms delay rather than called directly, so it runs after
                // onActivityCreated has returned.
                showKeyboard();
            }
        }, 50);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.send_message, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Send path: validate, drop CC duplicates, then either send directly or upload first. The
        // upload branch sends later from FileMsgUploadEndEvent.
        if (item.getItemId() == R.id.action_btn_send_message) {
            // A failed check has already shown a toast; nothing is sent and the item falls through
            // to super.
            if (!validation()) {
                return super.onOptionsItemSelected(item);
            }

            removeDuplicatedCcsWithReceivers();

            if (mIsForward) {
                // 쪽지 전달할 때에는 이미 메시지가 서버에 올라가 있으므로 바로 전송.
                sendMessage();
            } else {
                // 첨부 파일 있으면 파일 업로드부터 시작.
                if (mAttachedFiles.size() > 0) {
                    // Only starts the upload; sendMessage runs when FileMsgUploadEndEvent delivers
                    // the file host and session id.
                    uploadFile();
                } else {
                    sendMessage();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Guarded so a repeated attach does not register the same subscriber twice; onDetach
        // undoes it symmetrically.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean wantHandleBack() {
        return false;
    }

    // ============================================================================================
    // Internal methods.
    // ============================================================================================

    private void bindData(List<Long> receivers, List<Long> ccs, String title,
                          String content, String plainText, String senderName) {
        // 수신자 설정하기.
        if (receivers!= null && !receivers.isEmpty()) {
            // Routed through putReceiverData so the lists are deduplicated and the user's own key
            // is handled the same way as picker results.
            putReceiverData(REQUEST_CODE_RECEIVER, receivers);
        }
        if (ccs != null && !ccs.isEmpty()) {
            putReceiverData(REQUEST_CODE_CC, ccs);
        }

        if (mIsReply || mIsForward) {
            // 내용 설정하기.
            String replyText = "";
            // An empty sender name leaves the header blank, so only the quoted content is shown.
            if (!TextUtils.isEmpty(senderName)) {
                if (mIsForward) {
                    replyText = String.format(getString(R.string.msg_message_forward), senderName);
                    loadMessage();
                    // Forwarded messages keep their original files, so adding new ones is
                    // disabled.
                    mBtnAddFile.setVisibility(View.GONE);
                } else {
                    replyText = String.format(getString(R.string.msg_message_reply), senderName);
                }
            }
            // The header and the original content together form the quoted post, which is later
            // appended to the typed body when sending.
            mMessagePost = replyText + content;
            // Loaded as UTF-8 HTML with no base URL.
            mWebViewPost.loadDataWithBaseURL(null, this.mMessagePost, "text/html",
                    CharsetUtil.UTF_8.name(), null);
        }

        // 제목 설정하기.
        if (mIsForward) {
            mBtnAddFile.setVisibility(View.GONE);

            if (!StringUtils.isEmpty(title)) {
                // An empty forwarded title stays empty, and composeMessage later derives one from
                // the body.
                title = PREFIX_FORWARD + title;
            }
        }
        if (mIsReply) {
            // 제목이 없다면 내용의 첫 20자를 제목으로 설정.
            if (StringUtils.isEmpty(title)) {
                // Example: a 35-character plainText yields its first 20 characters, then "Re: " is
                // added in front; a 12-character one is used whole.
                int endIndex = plainText.length() <= 20 ? plainText.length() : 20;
                title = plainText.substring(0, endIndex);
            }

            // Added even when the derived title is empty, giving just "Re: ".
            title = PREFIX_REPLY + title;
        }

        mEtTitle.setText(title);
    }

    /**
     * Normalizes a member list and stores it as receivers or CC according to requestCode; any
     * other code changes nothing.
     */
    private void putReceiverData(int requestCode, List<Long> members) {
        List<Long> distinctedMembers = removeDuplicatedItems(members);

        // 나를 대상에서 제외.
        if (requestCode == REQUEST_CODE_RECEIVER) {
            // Example: members [7, me, 7, 9] become [7, me, 9] after dedup, then [me, 7, 9], and
            // send-to-me is checked.
            if (distinctedMembers.contains(myMemberKey)) {
                if (distinctedMembers.remove(myMemberKey)) {
                    distinctedMembers.add(0, myMemberKey);
                }
                // If this changes the box state, its listener fires now: it forces schedule on
                // (opening the date picker) and adds the key to the previous mReceivers. That old
                // list is then replaced a few lines below.
                mCbSendToMe.setChecked(distinctedMembers.contains(myMemberKey));
            } else if (mCbSendToMe.isChecked()) {
                distinctedMembers.add(0, myMemberKey);
            }
        } else {
            // CC lists drop the user's own key.
            distinctedMembers.remove(myMemberKey);
        }

        // 대상 설정.
        switch (requestCode) {
            case REQUEST_CODE_RECEIVER:
                mReceivers = distinctedMembers;
                mTvReceivers.setText(ChatUtils.getMembersString(distinctedMembers));
                break;
            case REQUEST_CODE_CC:
                mCcs = distinctedMembers;
                mTvCcs.setText(ChatUtils.getMembersString(distinctedMembers));
                break;
        }
    }

    /**
     * LinkedHashSet drops repeats while keeping first-seen order, e.g. [5, 3, 5, 7] becomes [5, 3,
     * 7].
     */
    private ArrayList<Long> removeDuplicatedItems(List<Long> members) {
        LinkedHashSet<Long> set = new LinkedHashSet<>(members);
        return new ArrayList<>(set);
    }

    /**
     * Two-step picker: the date dialog opens at the calendar's current date, and its callback then
     * opens a time dialog.
     */
    private void showTimeSetDialog() {
        // Pick a date.
        DatePickerDialog dateDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth) {
                        // Continues only while the date picker view is still shown.
                        if (view.isShown()) {
                            // Pick a time.
                            mCalendar.setTime(new Date());
                            // Example: at 13:55 the calendar becomes 14:05, which is the initial
                            // time shown in the time picker (12-hour display).
                            mCalendar.add(Calendar.MINUTE, 10);

                            TimePickerDialog timeDialog = new TimePickerDialog(getActivity(),
                                    new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(final TimePicker view, final int hour, final int min) {
                                            // Sets date, hour and minute only, so seconds and
                                            // milliseconds keep the values from the
                                            // now-plus-10-minutes reset.
                                            mCalendar.set(year, monthOfYear, dayOfMonth, hour, min);

                                            // UI update.
                                            mTvScheduled.setText(new SimpleDateFormat("yy.MM.dd HH:mm").format(mCalendar.getTime()));
                                        }
                                    },
                                    mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false
                            );

                            setDateTimeSubListenersAndShow(timeDialog);
                        }
                    }
                },
                mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)
        );

        setDateTimeSubListenersAndShow(dateDialog);
    }

    /**
     * Replaces the negative button so pressing it calls cancel(). Cancel, back press and outside
     * touch all reach the cancel listener below.
     */
    private void setDateTimeSubListenersAndShow(AlertDialog dialog) {
        // When cancel button clicked, cancelling the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // If cancel button pressed, cancel the dialog.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialogInterface.cancel();
                                break;
                        }
                    }
                }
        );

        // When dialog was cancelled, reset.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Any cancel unwinds scheduling. Unchecking send-to-me removes the user's key through
            // its listener, and unchecking schedule clears the label. A time picked earlier stays
            // in mCalendar but is ignored while the box is unchecked.
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // 보내는사람에게 체크, 예약발송여부 체크, 예약발송시간 초기화.
                mCbSendToMe.setChecked(false);
                mCbScheduled.setChecked(false);
                mTvScheduled.setText("");
            }
        });

        dialog.show();
    }

    /**
     * The request is first stored locally to get a log key, which is set on the request before the
     * chatting service sends it. The resulting MessageEvent reports a log key back.
     */
    private void sendMessage() {
        ReqMessage req = composeMessage();

        // 메시지 등록.
        long logKey = MessageDataHandler.insertMessage(getActivity(), req);
        Log.d(TAG, "sendMessage. logKey=" + logKey);
        req.setLogKey(logKey);

        // 전송.
        ((BaseActionBarChattingActivity) getActivity()).mChattingService.sendMessage(req);
    }

    /**
     * Checks the combined size of all attachments against the configured limit before handing
     * their Uris to the file service.
     */
    private void uploadFile() {
        // 다중 파일 전송.
        long totalFileSize = 0;
        for (AttachedFile attachedFile : mAttachedFiles) {
            totalFileSize += attachedFile.fileSize;
        }

        // The limit is stored in megabytes; the 1024L factors make the product a long. Example: 10
        // gives 10,485,760 bytes.
        long transferLimitInBytes = GlobalSharedPreference.getMsgTransferLimit(getActivity()) * 1024L * 1024L;

        // Over the limit, a toast shows the limit and the method returns: no upload starts and no
        // message is sent.
        if (totalFileSize > transferLimitInBytes) {
            DialogManager.showSimpleToast(getActivity(), getString(R.string.err_exceeded_max_size,
                    CommonUtils.humanReadableByteCount(transferLimitInBytes)));
            return;
        }

        List<Uri> uris = new ArrayList<>();
        for (AttachedFile attachedFile : mAttachedFiles) {
            uris.add(attachedFile.getUri());
        }

        // Upload runs in FileDService, which reports back through FileMsgUploadingEvent and
        // FileMsgUploadEndEvent handled below.
        FileDService.getInstance().uploadInMsg(getActivity(),
                GlobalSharedPreference.getFileServerUrl(getActivity()),
                GlobalSharedPreference.getEnterpriseId(getActivity()), uris);
    }

    /**
     * Builds the request from the current screen state and is called only from sendMessage, after
     * validation.
     */
    private ReqMessage composeMessage() {
        ReqMessage req = new ReqMessage();
        req.setSenderIdentity(myMemberKey);
        req.setReceivers(mReceivers);
        req.setCcs(mCcs);
        // The message field holds the encoded HTML body including the quoted post, while the text
        // field holds the typed body alone.
        req.setMessage(ChatUtils.encodeMsg(composeMessageContent(mEtContent.getText())));
        req.setText(mEtContent.getText().toString());
        String title = mEtTitle.getText().toString();
        if (StringUtils.isEmpty(title)) {
            String contentForTitle = mEtContent.getText().toString();
            // An empty title falls back to the first 30 characters of the typed body. Example: a
            // 45-character body gives its first 30 characters; an empty body gives an empty title.
            int endIndex = contentForTitle.length() <= 30 ? contentForTitle.length() : 30;
            title = contentForTitle.substring(0, endIndex);
        }
        req.setTitle(title);
        // The schedule time is sent only while the box is checked; otherwise the request carries
        // no schedule date.
        if (mCbScheduled.isChecked()) {
            req.setScheduleDate(mCalendar.getTimeInMillis());
        }
        // File info rides along only once a host is known: from the forward arguments, or after
        // the upload end event.
        if (!StringUtils.isEmpty(mFileHost) && mAttachedFiles.size() > 0) {
            req.setFileHost(mFileHost);
            req.setFileSessionId(mFileSessionId);

            List<CommMessage.File> files = new ArrayList<>();
            for (AttachedFile attachedFile : mAttachedFiles) {
                CommMessage.File file = new CommMessage.File(attachedFile.fileSize, attachedFile.fileName);
                files.add(file);
            }
            req.setFilePath(files);
        }

        return req;
    }

    private String composeMessageContent(Editable text) {
        // <u> and </u> tags are stripped from the typed text. The quoted post is then appended and
        // HTML entities in the whole string are unescaped, for example "&amp;" becomes "&".
        String content = text.toString().replaceAll("<u>|</u>", "");
        return StringEscapeUtils.unescapeHtml4(content + StringUtils.defaultString(mMessagePost));
    }

    /**
     * Checks in order, stopping at the first failure with a toast: a target exists, there is typed
     * text or a quoted post, the chatting service is connected, and the schedule time is valid.
     */
    private boolean validation() {
        // 대상 유무 확인.
        if (mReceivers.isEmpty() && !mCbSendToMe.isChecked()) {
            DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_empty_recver));
            return false;
        }

        // 내용 유무 확인.
        if (TextUtils.isEmpty(mEtContent.getText().toString()) && TextUtils.isEmpty(mMessagePost)) {
            DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_empty_text));
            return false;
        }

        // 서버 연결 상태 확인.
        if (!((BaseActionBarChattingActivity) getActivity()).mChattingService.isConnected()) {
            DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_send_failed));
            return false;
        }

        // 예약일시 확인
        if (mCbScheduled.isChecked()) {
            // A time at or before now is rejected first, with its own message.
            if (mCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
                DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_wrong_scheduled_date));
                return false;
            }
            // The time must also be at least 180,000 ms (3 minutes) ahead. Example: at 14:00,
            // 14:02 is rejected and 14:03 passes.
            if (mCalendar.getTimeInMillis() < (System.currentTimeMillis() + 180 * 1000)) {
                DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_error_minimum_schedule_date));
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the iterator's remove so entries can be dropped while looping. Example: receivers [3,
     * 5] and CC [5, 8] leave CC as [8].
     */
    private List<Long> removeDuplicatedCcsWithReceivers() {
        // 만약 참조에 받는이와 중복되는 사람이 있다면 참조에서 제거.
        Iterator<Long> iterator = mCcs.iterator();
        while (iterator.hasNext()) {
            Long cc = iterator.next();
            if (mReceivers.contains(cc)) {
                iterator.remove();
            }
        }

        return mCcs;
    }

    private void finish() {
        getActivity().finish();
    }

    // ============================================================================================
    // OnClickListener for buttons or other views.
    // ============================================================================================

    @Override
    public void onClick(View view) {
        // Init intent.
        Intent intent;

        switch (view.getId()) {
            case R.id.message_write_tv_attach_file_info:
                // With no attachments the label tap does nothing.
                if (mAttachedFiles.isEmpty()) {
                    break;
                }

                View dialogView = View.inflate(getActivity(), R.layout.dialog_attached_files_in_msg, null);
                ListView lvAttachFile = (ListView) dialogView.findViewById(R.id.lv_attach_file);
                // The adapter wraps mAttachedFiles itself, so removing a row removes the
                // attachment.
                mFileListAdapter = new AttachFileListAdapter(getContext(), R.layout.layout_list_item_attached_file, this.mAttachedFiles);
                lvAttachFile.setAdapter(mFileListAdapter);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.attach_file_info_title))
                        .setView(dialogView)
                        .setCancelable(true);

                AlertDialog dialog = builder.create();
                // Gives the adapter the dialog so it can close it when the last file is removed.
                mFileListAdapter.setDialogView(dialog);
                dialog.show();
                break;
            case R.id.message_write_tv_scheduled:
                showTimeSetDialog();
                break;
            case R.id.message_write_btn_add_receiver:
                // Opens the member picker preselected with the current receivers. The returned
                // "msgTarType" decides which list putReceiverData fills.
                intent = new Intent(getActivity(), SelectMemberActivity.class)
                        .putExtra("selViewType", GroupMapFragment.TYPE_SELECT_FOR_MSG) // 맴버 선택 화면, 회사/명함첩
                        .putExtra("msgTarType", REQUEST_CODE_RECEIVER) // 0:받는사람 1:참조
                        .putExtra("selectedMems", Longs.toArray(mReceivers)) // 맴버 선택화면에서 초기 선택된 Item
                        .putExtra("exceptMe", true);
                // Both member pickers share REQUEST_CODE_SELECT_MEMEBER. The target list is told apart by
                // the "msgTarType" extra returned in the result.
                startActivityForResult(intent, CoolchatIntent.REQUEST_CODE_SELECT_MEMEBER);
                break;
            case R.id.message_write_btn_add_cc:
                intent = new Intent(getActivity(), SelectMemberActivity.class)
                        .putExtra("selViewType", GroupMapFragment.TYPE_SELECT_FOR_MSG) // 맴버 선택 화면, 회사/명함첩
                        .putExtra("msgTarType", REQUEST_CODE_CC) // 0:받는사람 1:참조
                        .putExtra("selectedMems", Longs.toArray(mCcs)) // 맴버 선택화면에서 초기 선택된 Item
                        .putExtra("exceptMe", true);
                startActivityForResult(intent, CoolchatIntent.REQUEST_CODE_SELECT_MEMEBER);
                break;
            case R.id.message_write_btn_add_file:
                showAttachingFilePopup();
                break;
        }
    }

    // ============================================================================================
    // OnActivityResult.
    // ============================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled here, except a cancelled confirm screen, which is
        // cleaned up in the branch below.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedUri;

            switch (requestCode) {
                // 받는사람/참조 선택
                case CoolchatIntent.REQUEST_CODE_SELECT_MEMEBER:
                    // A missing "msgTarType" defaults to 0, which means receivers.
                    List<Long> selectedMembers = (List<Long>) data.getSerializableExtra("members");
                    putReceiverData(data.getIntExtra("msgTarType", 0), selectedMembers);
                    break;

                case CoolchatDef.REQUEST_CODE_PICK_IMAGE:
                    // Handle results from MultiImageChooserActivity at here.
                    List<Uri> selectedImages = data.getParcelableArrayListExtra("selected_image_uris");

                    // The image chooser returns several Uris, which are added in one pass with a
                    // single label update.
                    attachFilesToList(selectedImages);
                    break;

                // 사진 촬영
                case CoolchatDef.REQUEST_CODE_CAPTURE_IMAGE:
                    // The photo is not attached directly. The confirm screen returns a cropped
                    // path under REQUEST_CODE_CONFIRM_IMAGE.
                    Intent intent = new Intent(getActivity(), ProfileImageConfirmActivity.class);
                    intent.putExtra("type", CoolchatDef.TYPE_TAKE_PIC_SEND);
                    // Sends the Uri of the file the camera wrote to the confirm screen.
                    intent.setData(tempUri);
                    startActivityForResult(intent, CoolchatDef.REQUEST_CODE_CONFIRM_IMAGE);
                    break;

                // 이미지 Crop
                case CoolchatDef.REQUEST_CODE_CONFIRM_IMAGE:
                    // The confirmed image is attached from its cropped file path as a file Uri.
                    String croppedImagePath = data.getStringExtra("cropped_image_path");
                    attachFileToList(Uri.fromFile(new File(croppedImagePath)));
                    break;

                // 파일 첨부
                case CoolchatDef.REQUEST_CODE_PICK_FILE:
                    List<Uri> selectedFiles = data.getParcelableArrayListExtra("selected_files");
                    attachFilesToList(selectedFiles);
                    break;

                // 동영상 촬영
                case CoolchatDef.REQUEST_CODE_CAPTURE_VIDEO:
                    selectedUri = data.getData();

                    // Resolves the recorded video to a file path through the MediaStore DATA
                    // column. A null cursor or empty result attaches nothing.
                    Cursor c = getActivity().getContentResolver().query(selectedUri, null, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            String selectedImagePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            attachFileToList(Uri.fromFile(new File(selectedImagePath)));
                        }
                        // The cursor is closed whether or not a row was found.
                        c.close();
                    }
                    break;

                // 동영상 불러오기
                case CoolchatDef.REQUEST_CODE_PICK_VIDEO:
                    selectedUri = data.getData();
                    // The picked video's content Uri is converted to a file path, then attached as
                    // a file Uri.
                    String path = CommonUtils.getFilePathByMediaUri(getActivity(), selectedUri);
                    attachFileToList(Uri.fromFile(new File(path)));
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == CoolchatDef.REQUEST_CODE_CONFIRM_IMAGE) {
            // 이미지 Crop 중 취소일때 촬영 이미지 삭제
            try {
                // Deletes every file whose name contains "capture_img_" in the first external
                // files directory, not only the current capture. Any exception is only printed.
                File[] imgs = new File(
                        ContextCompat.getExternalFilesDirs(getActivity(), null)[0] + "")
                        .listFiles();
                for (File img : imgs) {
                    if (img.getName().contains("capture_img_"))
                        img.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cleared after the cleanup so a later capture starts with a new file name.
            tempUri = null;
        }
        // The superclass sees every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResumeWithServiceBinded() {

    }

    /**
     * Subscribe message event.
     * After sending a new message, message data is saved to db first,
     * and this event reports the result of sending.
     * When the message sent by me succeeded, this screen is closed.
     */
    @Subscribe
    public void onEventMainThread(MessageEvent event) {
        Log.d(TAG, "onEventMainThread: MessageEvent. " + event.getResMessage().getLogKey());

        ResMessage msg = event.getResMessage();
        // A positive message identity counts as success; any other value shows the failure toast,
        // whoever the sender is.
        if (msg.getMsgIdentity() > 0) {
            // Only the user's own successful message closes the screen; success events for other
            // senders are ignored.
            if (msg.getSenderIdentity() == myMemberKey.longValue()) {
                // Sent myself.
                DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_send_success));
                finish();
            }
        } else {
            DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_send_failed));
        }
    }

    @Subscribe
    public void onEventMainThread(FileMsgUploadingEvent event) {
        // Called for each progress update with the current percentage. Cancelling the dialog
        // dismisses it and cancels the message upload in FileDService.
        DialogManager.showProgressDialog(getActivity(),
                getString(R.string.upload_file),
                String.format(getString(R.string.upload_file_progress), event.getPercentage()),
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Log.d(TAG, "Cancel uploading file.");

                        DialogManager.dismissProgressDialog();

                        // Cancel uploading at FileDService.
                        FileDService.getInstance().cancelForMsg(FileDWorker.UPLOAD);
                    }
                });
    }

    @Subscribe
    public void onEventMainThread(FileMsgUploadEndEvent event) {
        Log.d(TAG, "onEventMainThread: FileMsgUploadEndEvent. fileHost=" +
                        event.getServerAddress() + ", fileSessionId=" + event.getMsgSessionId()
        );

        // The host and session id are stored before sendMessage, because composeMessage reads them
        // to attach the file list.
        DialogManager.dismissProgressDialog();
        mFileHost = event.getServerAddress();
        mFileSessionId = event.getMsgSessionId();
        sendMessage();
    }

    // ============================================================================================
    // 파일 첨부 관련 함수
    // ============================================================================================

    private void showAttachingFilePopup() {
        // Dialog item positions map to the switch cases below, so both must keep the same order: 0
        // gallery images, 1 pick video, 2 take photo, 3 record video, 4 any file.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);

        adapter.add(getString(R.string.choose_picture));
        adapter.add(getString(R.string.capture_movie));
        adapter.add(getString(R.string.take_a_picture));
        adapter.add(getString(R.string.capture_a_movie));
        adapter.add(getString(R.string.attach_file));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case 0:
                        // Send an image from gallery.
                        Intent intent = new Intent(getActivity(), MultiImageChooserActivity.class);
                        startActivityForResult(intent, CoolchatDef.REQUEST_CODE_PICK_IMAGE);
                        break;

                    case 1:
                        //동영상 불러오기
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("video/*");
                        startActivityForResult(intent, CoolchatDef.REQUEST_CODE_PICK_VIDEO);
                        break;

                    case 2:
                        // 사진 찍기
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The capture file gets a millisecond timestamp in its name. The
                        // "capture_img_" part is what the cancel cleanup in onActivityResult
                        // matches.
                        tempUri = Uri.fromFile(new File(ContextCompat.getExternalFilesDirs(
                                getActivity(), null)[0] + "/capture_img_" + System.currentTimeMillis()));
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                        intent.putExtra("scale", true);

                        startActivityForResult(intent, CoolchatDef.REQUEST_CODE_CAPTURE_IMAGE);
                        break;

                    case 3:
                        // 동영상 촬영
                        intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // Limits a recording to 50 × 1024 × 1024 = 52,428,800 bytes; the long cast
                        // keeps the product a long.
                        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) 1024 * 1024 * 50); // 50MB
                        startActivityForResult(intent, CoolchatDef.REQUEST_CODE_CAPTURE_VIDEO);
                        break;

                    case 4:
                        // 파일 첨부.
                        intent = new Intent(getActivity(), FileChooserActivity.class);
                        startActivityForResult(intent, CoolchatDef.REQUEST_CODE_PICK_FILE);
                        break;
                }
            }
        });

        builder.create().show();
    }

    /**
     * Skips Uris already attached and takes name and size from the resolved file on disk. The
     * label is updated once after all are added.
     */
    private void attachFilesToList(List<Uri> uris) {
        for (Uri uri : uris) {
            if (checkDuplicatFile(uri)) {
                continue;
            }

            File file = new File(CommonUtils.getFilePathByMediaUri(getActivity(), uri));
            AttachedFile attachedFile = new AttachedFile(file.getName(), file.length(), uri);
            mAttachedFiles.add(attachedFile);
        }

        updateUploadFilesInfo();
    }

    /**
     * Single-Uri version of attachFilesToList, used for captured photos and videos.
     */
    private void attachFileToList(Uri uri) {
        if (checkDuplicatFile(uri)) {
            return;
        }

        File file = new File(CommonUtils.getFilePathByMediaUri(getActivity(), uri));
        AttachedFile attachedFile = new AttachedFile(file.getName(), file.length(), uri);
        mAttachedFiles.add(attachedFile);

        updateUploadFilesInfo();
    }

    /**
     * Duplicates are detected by Uri equality only, so the same file reached through two different
     * Uris counts as two attachments.
     */
    private boolean checkDuplicatFile(Uri uri) {
        for (AttachedFile attachedFile : mAttachedFiles) {
            if (attachedFile.getUri().equals(uri)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: two files of 1,500,000 and 500,000 bytes give a count of 2 and a total of 2,000,000
     * bytes, formatted by humanReadableByteCount.
     */
    private void updateUploadFilesInfo() {
        int fileCount = mAttachedFiles.size();
        long totalFileSize = 0;

        for (AttachedFile attachedFile : mAttachedFiles) {
            totalFileSize += attachedFile.fileSize;
        }

        // A total of 0 clears the label even when zero-byte files are attached.
        if (totalFileSize > 0) {
            String formattedSize = CommonUtils.humanReadableByteCount(totalFileSize);
            mTvAttachFileInfo.setText(getString(R.string.attach_file_info, fileCount, formattedSize));
        } else {
            mTvAttachFileInfo.setText("");
        }
    }

    /**
     * Removing through the adapter also removes the file from mAttachedFiles because the adapter
     * holds that list; the label is then recounted.
     */
    private void removeFilePathInList(AttachedFile file) {
        mFileListAdapter.remove(file);
        updateUploadFilesInfo();
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mEtContent.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEtContent, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Rows show each attached file's name and formatted size with a remove button, operating on
     * the fragment's own attachment list.
     */
    private class AttachFileListAdapter extends ArrayAdapter<AttachedFile> {

        public AttachFileListAdapter(Context context, int resource, List<AttachedFile> objects) {
            super(context, resource, objects);
        }

        private AlertDialog mDialog;

        public void setDialogView(final AlertDialog dialog) {
            mDialog = dialog;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Inflates a row only when no recycled view is passed in; otherwise the existing row
            // is rebound.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.layout_list_item_attached_file, null);
            }

            TextView tvFileName = (TextView) convertView.findViewById(R.id.tv_attach_file_name);
            TextView tvFileSize = (TextView) convertView.findViewById(R.id.tv_attach_file_size);
            ImageButton ibButton = (ImageButton) convertView.findViewById(R.id.ib_attach_file_remove);
            // Forwarded files cannot be removed, so the button is hidden but still takes up its
            // space.
            if (mIsForward) {
                ibButton.setVisibility(View.INVISIBLE);
            } else {
                ibButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The row position is captured when the row is bound. After removal the
                        // list refreshes, so later rows are rebound with their new positions.
                        removeFilePathInList(getItem(position));
                        notifyDataSetChanged();

                        // Removing the last attachment closes the dialog and drops the reference.
                        if (mAttachedFiles == null || mAttachedFiles.size() == 0) {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                                mDialog = null;
                            }
                        }
                    }
                });
            }

            tvFileName.setText(getItem(position).getFileName());
            tvFileSize.setText(CommonUtils.humanReadableByteCount(getItem(position).getFileSize()));

            return convertView;
        }
    }

    /**
     * Holds a file's name and size for display, size limits and the request. The Uri is set only
     * for files picked on the device and is what the upload and duplicate checks use.
     */
    public static class AttachedFile {
        private String fileName;
        private long fileSize;

        // Field that supports gallery.
        private Uri uri;

        /**
         * Used for locally picked files, whose Uri is needed for upload.
         */
        public AttachedFile(final String fileName, final long fileSize, final Uri uri) {
            this(fileName, fileSize);
            this.uri = uri;
        }

        /**
         * Used for forwarded files, which are already on the server and have no Uri.
         */
        public AttachedFile(String fileName, long fileSize) {
            this.fileName = fileName;
            this.fileSize = fileSize;
        }

        public String getFileName() {
            return fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private void loadMessage() {
    }
}
