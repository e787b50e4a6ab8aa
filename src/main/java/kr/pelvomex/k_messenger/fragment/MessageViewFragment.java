/*
 * Shows one stored message and lets the user act on it. On activity creation a loader reads the
 * message by its "msgkey" argument off the main thread, logs unread messages to the chatting
 * service, and binds sender, recipients, cc, schedule date, HTML body and attachments into the
 * views. If no message has been bound 500 ms after the service is ready, the fragment asks the
 * service to download the message list; the MessageListEvent that follows restarts the loader, and
 * a second empty result closes the activity. Menu actions delete, forward, reply or reply-all by
 * opening MessageWriteActivity with extras copied from the loaded message, while attachment rows
 * are checked and then handed to FileDService. EventBus registration and the download receiver are
 * tied to onAttach and onDetach.
 */
package kr.pelvomex.k_messenger.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.MessageWriteActivity;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.db.provider.MessageDataHandler;
import kr.pelvomex.k_messenger.event.Chat.MessageListEvent;
import kr.pelvomex.k_messenger.event.Chat.MessageScheduledDelEvent;
import kr.pelvomex.k_messenger.event.DownloadErrorEvent;
import kr.pelvomex.k_messenger.model.CommMessage;
import kr.pelvomex.k_messenger.model.response.ResMessage;
import kr.pelvomex.k_messenger.notification.CoolchatNotiManager;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.socket.file.handler.FileDownloadForMsgHandler;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.MsgMemberPopupWindow;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * mMessage stays null until onLoadFinished receives a non-null result, so the menu actions and
 * recipient popups below check it and do nothing before a message is loaded.
 */
public class MessageViewFragment extends BaseChattingFragment implements View.OnClickListener, Backable, LoaderManager.LoaderCallbacks<ResMessage> {
  private static final String TAG = "MessageViewFrag";

  private TextView mTvSender;
  private TextView mTvReceivers;
  private TextView mTvTitle;
  private TextView mTvCcs;
  private TextView mTvDate;
  private WebView mWvContent;
  private TextView mBtnReceiverMore = null;
  private TextView mBtnCcMore = null;
  private Button mBtnCancelReservedMsg = null;

  LinearLayout mCcBox = null;
  View mCcLine = null;
  LinearLayout mAppendFileBox = null;
  ListView mFileListView = null;
  /**
   * Written inside loadInBackground from the "msgkey" argument, so it stays 0 until the loader has
   * run; delete and scheduled-cancel both use it.
   */
  long mMessageKey = 0;
  int mEnterKey;
  /**
   * 0 means the message has no server file session: validate rejects it with the p2p-unsupported
   * toast, and downloadFile also returns for any value <= 0.
   */
  int mFileSessionId = 0;
  String mFileHost = null;
  ResMessage mMessage = null;
  /**
   * Set to true only when the delayed message-list request is actually sent; it gates both the
   * loader restart on MessageListEvent and closing the screen on a null load result, so an empty
   * first load alone does not close it.
   */
  boolean mIsRequestMsgList = false;
  /**
   * Read from the "msgListType" argument in onCreateOptionsMenu; value 1 makes reply behave as a
   * resend to the original recipients.
   */
  int mMsgType;
  MenuItem mReplyAllMenuItem;

  @Nullable
  @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_message_view, container, false);

    return view;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mTvSender = (TextView) view.findViewById(R.id.message_view_tv_sender);
    mTvReceivers = (TextView) view.findViewById(R.id.message_view_tv_receivers);
    mTvTitle = (TextView) view.findViewById(R.id.message_view_tv_title);
    mTvCcs = (TextView) view.findViewById(R.id.message_view_tv_ccs);
    mBtnCancelReservedMsg = (Button) view.findViewById(R.id.btn_msg_reserved);

    mTvDate = (TextView) view.findViewById(R.id.message_view_tv_date);
    mWvContent = (WebView) view.findViewById(R.id.message_view_wv_post);
    mBtnReceiverMore = (TextView) view.findViewById(R.id.message_view_btn_receiver_more);
    mBtnCcMore = (TextView) view.findViewById(R.id.message_view_btn_cc_more);
    mCcBox = (LinearLayout) view.findViewById(R.id.message_view_box_cc);
    mCcLine = view.findViewById(R.id.message_view_line_cc);
    mAppendFileBox = (LinearLayout) view.findViewById(R.id.message_view_footer_file);
    mFileListView = (ListView) view.findViewById(R.id.message_view_listview_file);

    mWvContent.getSettings();

    // Transparent so the layout behind the message body shows through the WebView.
    mWvContent.setBackgroundColor(Color.TRANSPARENT);

    // Both the "more" buttons and the recipient text views go to onClick, where each pair opens
    // the same member popup.
    int[] ids = {
        R.id.message_view_btn_receiver_more,
        R.id.message_view_btn_cc_more,
        R.id.message_view_tv_receivers,
        R.id.message_view_tv_ccs,
        R.id.btn_msg_reserved
    };
    for (int id : ids) {
      view.findViewById(id).setOnClickListener(this);
    }

    mFileListView.setOnItemClickListener(fileItemClickListener);
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);
    Bundle arg = getArguments();
    if (arg != null && arg.containsKey("msgkey")) {
      Log.d(TAG, "onActivityCreated: initLoader");
      // Loader id 0 gets the fragment arguments; forceLoad is needed because a plain
      // AsyncTaskLoader does not start loadInBackground on its own when initialised.
      getLoaderManager().initLoader(0, arg, this).forceLoad();

      // Opening a message clears the pending message notification.
      CoolchatNotiManager.getInstance().cancelMsgNoti();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    getActivity().getMenuInflater().inflate(R.menu.message_view, menu);

    // mMsgType is set only here, so onOptionsItemSelected sees its value only once the options
    // menu has been created.
    if (getArguments() != null && getArguments().containsKey("msgListType")) {
      mMsgType = getArguments().getInt("msgListType");
    }

    if (mMsgType == 1) {      // 보낸메일함에서는 답장 메뉴를 재전송으로 바꾼다.
      // 답장 아이콘 in MessageViewActivity
      MenuItem composeMenuItem = menu.getItem(0);
      composeMenuItem.setTitle(getString(R.string.msg_resend));
    }

    // Kept so bindData can hide reply-all; if bindData runs before the menu exists the field is
    // null and the item is not hidden.
    mReplyAllMenuItem = menu.getItem(1);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.action_btn_delete_msg:
        DialogManager.showQuestionDialog(getActivity(), "",
            getString(R.string.ask_delete_msg),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                // deleteMessage returns a count; only a positive count shows the toast and closes
                // the screen, otherwise the dialog just closes.
                if (MessageDataHandler.deleteMessage(getActivity(), mMessageKey) > 0) {
                  DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_removed));

                  getActivity().finish();
                }
              }
            }, null);
        break;

      case R.id.action_btn_forward_msg:
        // Forwarding passes the decoded body together with the attachment host, path JSON and
        // session id from the loaded message.
        if (mMessage != null) {
          Intent forwardIntent = new Intent(getActivity(), MessageWriteActivity.class);
          forwardIntent.putExtra("forward", true);
          forwardIntent.putExtra("sender_name", mMessage.getSenderName());
          forwardIntent.putExtra("title", mMessage.getTitle());
          forwardIntent.putExtra("message", ChatUtils.decodeMsg(mMessage.getMessage()));
          forwardIntent.putExtra("file_host", mMessage.getFileHost());
          forwardIntent.putExtra("file_path", mMessage.getFilePathJsonString());
          forwardIntent.putExtra("session_id", mMessage.getFileSessionId());
          startActivity(forwardIntent);
        }
        break;

      case R.id.action_btn_reply_msg:
        if (mMessage != null) {
          Intent replyIntent = new Intent(getActivity(), MessageWriteActivity.class);
          // For type 1 the "reply" flag is left out and the receivers are all original recipients,
          // so the new message goes to the same people; otherwise only the sender's key is passed.
          if (mMsgType != 1) {
            replyIntent.putExtra("reply", true);
          }
          replyIntent.putExtra("sender_name", mMessage.getSenderName());
          replyIntent.putExtra("title", mMessage.getTitle());
          replyIntent.putExtra("message", ChatUtils.decodeMsg(mMessage.getMessage()));
          replyIntent.putExtra("plain_msg", mMessage.getText());
          replyIntent.putExtra("receivers", mMsgType == 1 ?
              Longs.toArray(mMessage.getRecipient().getReceiverKeys()) :

              // 일반 답장은 자신의 키를 제외한다.
              // 보낸 사람만 입력한다.
              new long[]{mMessage.getSenderIdentity()}

          );

          startActivity(replyIntent);
        }
        break;

      case R.id.action_btn_replyall_msg:
        if (mMessage != null) {
          Intent replyAllIntent = new Intent(getActivity(), MessageWriteActivity.class);
          replyAllIntent.putExtra("reply", true);
          replyAllIntent.putExtra("sender_name", mMessage.getSenderName());
          replyAllIntent.putExtra("title", mMessage.getTitle());
          replyAllIntent.putExtra("message", ChatUtils.decodeMsg(mMessage.getMessage()));
          replyAllIntent.putExtra("plain_msg", mMessage.getText());

          // exceptMe removes the current user from the list it is given, then the sender goes
          // first; for receivers [5, 7, 9], own key 7 and sender 3 the result is [3, 5, 9].
          List<Long> receivers = exceptMe(mMessage.getRecipient().getReceiverKeys());
          receivers.add(0, mMessage.getSenderIdentity());     // 보낸 사람을 수신자 맨 앞에 넣는다.

          replyAllIntent.putExtra("receivers", Longs.toArray(receivers));
          // Cc recipients are filtered the same way but get no sender inserted.
          replyAllIntent.putExtra("ccs", Longs.toArray(exceptMe(mMessage.getRecipient().getCcsKeys())));
          startActivity(replyAllIntent);
        }
        break;

      default:
        break;
    }

    // Every item, handled or not, still falls through to the superclass.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The isRegistered check keeps a repeated attach from registering twice, which greenrobot
    // EventBus rejects with an exception.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    // The download receiver is registered against the host activity here and unregistered in
    // onDetach, matching the EventBus lifetime.
    FileDService.getInstance().registerDownloadInMsgReceiver(getActivity());
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }

    FileDService.getInstance().unregisterDownloadInMsgReceiver(getActivity());
  }

  @Override public void onResumeWithServiceBinded() {
    // The handler posts to the looper of the calling thread; after 500 ms the request is sent only
    // if no message is bound yet and the fragment is still attached, passing the four latest keys
    // kept in preferences.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mMessage == null && getActivity() != null) {
          mIsRequestMsgList = true;
          Log.d(TAG, "onResumeWithServiceBinded: call requestMessagesDownload()");
          ((BaseActionBarChattingActivity) getActivity()).mChattingService.requestMessagesDownload(
              GlobalSharedPreference.getMsgLatestMsgKey(getActivity()),
              GlobalSharedPreference.getMsgLatestRecvStatusKey(getActivity()),
              GlobalSharedPreference.getMsgLatestScheduleSendKey(getActivity()),
              GlobalSharedPreference.getMsgLatestReadStatusKey(getActivity())
          );
        }
      }
    }, 500);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_msg_reserved:
        confirmCancelScheduledMsg();
        break;

      case R.id.message_view_btn_receiver_more:
      case R.id.message_view_tv_receivers:
        if (mMessage != null) {
          showMemberPopup(mMessage.getRecipient().getReceiverKeys(), v);
        }
        break;

      case R.id.message_view_btn_cc_more:
      case R.id.message_view_tv_ccs:
        if (mMessage != null) {
          showMemberPopup(mMessage.getRecipient().getCcsKeys(), v);
        }
        break;

      default:
        break;
    }
  }

  public void showMemberPopup(List<Long> data, View targetView) {
    // A null or empty key list shows no popup.
    if (data != null && !data.isEmpty()) {
      new MsgMemberPopupWindow.Builder(getActivity())
          .setData(data)
          .setParent(targetView)
          .show();
    }

  }

  /**
   * Checks run in order (storage, connection, folder, file session, download already running); the
   * first failure shows its toast and returns false.
   */
  private boolean validate(AppendedFile appendedFile) {
    if (CommonUtils.isExternalStorageWritable() == false) {
      Toast.makeText(getActivity(), R.string.faild_access_sdcard, Toast.LENGTH_SHORT).show();
      return false;
    }

    if (!((BaseActionBarChattingActivity) getActivity()).mChattingService.isConnected()) {
      Toast.makeText(getActivity(), R.string.file_failed_connect, Toast.LENGTH_SHORT).show();
      return false;
    }

    if (CommonUtils.isFolder(appendedFile.name)) {
      Toast.makeText(getActivity(), R.string.folder_download_unsupported, Toast.LENGTH_SHORT).show();
      return false;
    }

    if (mFileSessionId == 0) {
      Toast.makeText(getActivity(), R.string.p2p_download_unsupported, Toast.LENGTH_SHORT).show();
      return false;
    }

    if (FileDService.getInstance().isFileDownloadingInMsg(appendedFile.name)) {
      Toast.makeText(getActivity(), R.string.file_already_downloaing, Toast.LENGTH_SHORT).show();
      return false;
    }

    return true;
  }

  private void downloadFile(AppendedFile f) {
    // A missing host or non-positive session returns silently, without a toast.
    if (mFileHost == null || mFileSessionId <= 0) {
      return;
    }

    FileDService.getInstance().downloadInMsg(getActivity(), mFileHost, mEnterKey, mFileSessionId, f.name);
  }

  /**
   * Removes every occurrence of the current user's key from the given list and returns that same
   * list; the iterator's remove avoids a ConcurrentModificationException while looping.
   */
  private List<Long> exceptMe(List<Long> keys) {
    long myKey = GlobalSharedPreference.getUserKey(getActivity());

    Iterator<Long> iterator = keys.iterator();
    while (iterator.hasNext()) {
      long key = iterator.next();
      if (key == myKey) {
        iterator.remove();
      }
    }
    return keys;
  }


  AdapterView.OnItemClickListener fileItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Rows come from AttachedFilesAdapter, so each item is an AppendedFile.
      final AppendedFile f = (AppendedFile) parent.getItemAtPosition(position);

      if (!validate(f)) {
        return;
      }
      // Three cases: a resumable partial file offers a dialog whose item 0 downloads again; an
      // existing file offers item 0 to open and item 1 to download again; anything else downloads
      // at once. Other dialog items do nothing.
      if (FileDService.getInstance().isDownloadResumable(f.name)) {
        new AlertDialog.Builder(getActivity()).setCancelable(true)
            .setItems(R.array.file_download_file_incomplete, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                  downloadFile(f);
                }
              }
            }).create().show();
      } else if (FileDService.getInstance().isFileExist(f.name)) {
        new AlertDialog.Builder(getActivity()).setCancelable(true)
            .setItems(R.array.file_download_file_exists, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                  try {
                    // The file is opened from the fixed download folder by name; any failure, such
                    // as no app to handle it, becomes a toast naming the file.
                    Intent openFile = FileDWorker.getOpenFileIntent(FileDWorker.COOLCHAT_FILE_PATH, f.name);
                    startActivity(openFile);
                  } catch (Exception e) {
                    DialogManager.showSimpleToast(getActivity(),
                        getString(R.string.file_open_failed, f.name));
                  }
                } else if (which == 1) {
                  downloadFile(f);
                }
              }
            }).create().show();
      } else {
        downloadFile(f);
      }
    }
  };

  @Override
  public Loader<ResMessage> onCreateLoader(int id, final Bundle args) {
    // The loader captures args, so restartLoader with the same bundle repeats the same lookup.
    return new AsyncTaskLoader<ResMessage>(getActivity()) {
      @Override
      public ResMessage loadInBackground() {
        if (args != null && args.containsKey("msgkey")) {
          // The key is stored in the field so the delete and cancel actions can use it after
          // loading.
          mMessageKey = args.getLong("msgkey");
          Log.d(TAG, "loadInBackground  msgKey: " + mMessageKey);
          final ResMessage message = MessageDataHandler.getMessageByMsgId(getActivity(), mMessageKey);

          // 이미 읽은 메세지는 로그를 남기지 않는다.
          if (message != null && message.getIsRead() == 0) {
            sendMessageLog(message);
          }

          return message;
        }

        return null;
      }

      private void sendMessageLog(final ResMessage message) {
        // loadInBackground runs on a worker thread, so the log is posted to the main looper; 500
        // ms later it is sent only if the activity is still present and bound to the service.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (getActivity() == null || !((BaseActionBarChattingActivity) getActivity()).isBound()) {
              return;
            }
            ((BaseActionBarChattingActivity) getActivity()).mChattingService
                .confirmMessageLog(message.getSenderIdentity(),
                    message.getMsgIdentity());
          }
        }, 500);
      }
    };
  }

  @Override
  public void onLoadFinished(Loader<ResMessage> loader, ResMessage data) {
    // A non-null result is stored and bound. A null result before the list request is ignored,
    // leaving onResumeWithServiceBinded to fetch messages; a null result after it clears the flag
    // and closes the activity.
    if (data != null) {
      mMessage = data;
      bindData(data);
    } else if (mIsRequestMsgList) {
      Log.d(TAG, "onLoadFinished: cannot find the message. close activity.");
      mIsRequestMsgList = false;

      DialogManager.showSimpleToast(getActivity(), getString(R.string.msg_not_found));
      getActivity().finish();
    }
  }

  @Override
  public void onLoaderReset(Loader<ResMessage> loader) {

  }

  private void bindData(ResMessage message) {
    Log.d(TAG, "bindData: " + message.toString());
    // These three values are copied into fields because downloadFile reads them later for each
    // attachment.
    mFileHost = message.getFileHost();
    mFileSessionId = message.getFileSessionId();
    mEnterKey = message.getEnterKey();

    // 받은메일함의 답장(일반/전체) 동작을 위한 답장전체 메뉴 처리를 위한 조건이다.
    // 수신자가 2명 이상일때만 답장전체 가능
    if (mReplyAllMenuItem != null && message.getRecipient().getRe().size() < 2) {
      mReplyAllMenuItem.setVisible(false);
    }

    // With a null or empty cc list, the cc row and divider are hidden and the cc text is not set.
    boolean hasCc = message.getRecipient().getCc() != null && !message.getRecipient().getCc().isEmpty();

    mCcBox.setVisibility(hasCc ? View.VISIBLE : View.GONE);
    mCcLine.setVisibility(hasCc ? View.VISIBLE : View.GONE);

    if (!StringUtils.isEmpty(message.getScheduleDate())) {    // 예약발송 메세지
      mBtnCancelReservedMsg.setVisibility(View.VISIBLE);

      // The schedule date is turned into epoch milliseconds and shown on the cancel button as
      // "yy.MM.dd HH:mm" in the device's default time zone.
      long mills = ChatUtils.formatForGMT(message.getScheduleDate());
      mBtnCancelReservedMsg.setText(new SimpleDateFormat("yy.MM.dd HH:mm").format(new Date(mills)));
    } else {
      mBtnCancelReservedMsg.setVisibility(View.GONE);
    }

    mTvSender.setText(message.getSenderName());
    mTvReceivers.setText(message.getRecipient().getReceiverNames());
    if (hasCc) mTvCcs.setText(message.getRecipient().getCcsNames());

    mTvTitle.setText(message.getTitle());

    // The style prefix lets long unbroken text wrap inside font and div elements so the body does
    // not scroll sideways; the decoded message is appended after it.
    String utf8 = "<head><style>font,div{word-break:break-all;}</style></head>";
    mWvContent.loadDataWithBaseURL(null, utf8 + ChatUtils.decodeMsg(message.getMessage()), "text/html", "utf-8", null);

    // An empty path JSON yields an empty list, so the attachment box is hidden and the list keeps
    // whatever adapter it had.
    final List<AppendedFile> files = AppendedFile.parse(message.getFilePathJsonString());
    mAppendFileBox.setVisibility(files.size() > 0 ? View.VISIBLE : View.GONE);

    if (files.size() > 0) {
      AttachedFilesAdapter filesAdapter = new AttachedFilesAdapter(getActivity(), R.layout.appended_file_list_item, files);
      mFileListView.setAdapter(filesAdapter);
    }
  }

  /**
   * Lists attachments by name with their size, or by name only for folders.
   */
  public static class AttachedFilesAdapter extends ArrayAdapter<AppendedFile> {
    public AttachedFilesAdapter(@NonNull Context context, @LayoutRes int resource, List<AppendedFile> data) {
      super(context, resource, data);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
      // Each call inflates a new row from appended_file_list_item.
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.appended_file_list_item, null, true);

      TextView tvName = (TextView) view.findViewById(R.id.appended_file_tv_name);
      tvName.setText(getItem(position).name);

      TextView tvSize = (TextView) view.findViewById(R.id.appended_file_tv_size);
      // Folders get INVISIBLE, not GONE, so the row keeps the same space; files show a
      // human-readable size in parentheses.
      if (CommonUtils.isFolder(getItem(position).name)) {
        tvSize.setVisibility(View.INVISIBLE);
      } else {
        tvSize.setVisibility(View.VISIBLE);
        String humanFileSize = CommonUtils.humanReadableByteCount(getItem(position).size);
        tvSize.setText("(" + humanFileSize + ")");
      }

      return view;
    }
  }

  /**
   * Holder built from the attachment JSON; parse fills only name and size.
   */
  public static class AppendedFile {
    public String path;
    public String name;
    public long size;

    /**
     * Gson reads the string as a list of CommMessage.File; a null or empty string gives an empty
     * list without parsing.
     */
    static public ArrayList<AppendedFile> parse(final String filePathsJsonStr) {
      final ArrayList<AppendedFile> ret = new ArrayList<>();
      if (StringUtils.isNotEmpty(filePathsJsonStr)) {

        Gson gson = new Gson();
        List<CommMessage.File> files = gson.fromJson(filePathsJsonStr, new TypeToken<List<CommMessage.File>>() {
        }.getType());
        for (CommMessage.File file : files) {
          AppendedFile f = new AppendedFile();
          f.name = file.getName();
          f.size = file.getSize();
          ret.add(f);
        }
      }

      return ret;
    }
  }



  /**
   * On confirm the service is asked to cancel the scheduled message by mMessageKey; the screen is
   * closed later, when MessageScheduledDelEvent arrives.
   */
  private void confirmCancelScheduledMsg() {
    DialogManager.showQuestionDialog(getActivity(), "",
        getString(R.string.ask_cancel_reserved_msg),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            ((BaseActionBarChattingActivity) getActivity()).mChattingService.cancelScheduledMessage(mMessageKey);
          }
        }, null);
  }

  /**
   * greenrobot EventBus delivers this on the main thread, choosing the method by its
   * onEventMainThread name.
   */
  @Subscribe
  public void onEventMainThread(MessageScheduledDelEvent event) {
    Log.d(TAG, "onEventMainThread: MessageScheduledDelEvent. ");
    // Only a positive schedule send key closes the screen; other values are ignored.
    if (event.getScheduleSendKey() > 0) {
      getActivity().finish();
    }
  }

  @Subscribe
  public void onEventMainThread(MessageListEvent event) {
    Log.d(TAG, "onEventMainThread: MessageListEvent.  mIsRequestMsgList=" + mIsRequestMsgList);

    final Bundle arg = getArguments();
    // Restarts only after this fragment sent the list request itself; restartLoader drops the old
    // loader and reruns the lookup with the same arguments.
    if (arg != null && arg.containsKey("msgkey") && mIsRequestMsgList) {
      Log.d(TAG, "onEventMainThread: MessageListEvent.  restartLoader");
      getLoaderManager().restartLoader(0, arg, this).forceLoad();
    }
  }

  @Subscribe
  public void onEventMainThread(DownloadErrorEvent event) {
    Log.d(TAG, "onEventMainThread: DownloadErrorEvent");
    // Only the expired-file error shows its message; other download errors are ignored here.
    if (event.getErrCode() == FileDownloadForMsgHandler.ERROR_EXPIRED_FILE) {
      DialogManager.showSimpleToast(getActivity(), event.getMessage());
    }
  }

  /**
   * Always returns false, declining to handle the back press itself.
   */
  @Override public boolean wantHandleBack() {
    return false;
  }
}
