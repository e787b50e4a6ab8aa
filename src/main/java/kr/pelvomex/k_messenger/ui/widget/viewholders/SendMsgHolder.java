/*
 * Binds one outgoing chat message row to a chat bubble view. The constructor inflates the layout
 * and finds its child views once. invalidateView then copies a cursor row into fields and calls
 * initView, setMsg, setCreatedAt and setReadCount in that order, so each step renders from the
 * current row's fields. initView picks the sending, sent or failed state, wires a long-press
 * action dialog and, for canceled messages, a resend flow. setMsg can highlight a search word and
 * can start a background website-summary fetch that is tracked through view tags.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.ShareContentsActivity;
import kr.pelvomex.k_messenger.activity.TextViewerActivity;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.model.request.ReqTalk;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.MemberInfoService;
import kr.pelvomex.k_messenger.ui.widget.BubbleActionDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.AnimationUtils;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.fetchwebsite.WebsiteFetchAsyncTask;

/**
 * <strong>보내는메시지항목ViewHolder</strong><br>
 */
public class SendMsgHolder implements IMsgHolder, SearchTargetHolder {
    private static final String TAG = "SendMsgHolder";

    /**
     * Used both as a plain Context and, on long-press, cast to AppCompatActivity, so the holder
     * must be created with an AppCompatActivity for the action dialog to open.
     */
    private Context context;

    private View v;
    private RelativeLayout rlWebsiteSummary;
    private TextView tvMsg;
    private TextView tvReadCount;
    private TextView tvDate;
    /**
     * Shared member map from the caller; it feeds read counts and the recipient list, and when it
     * is null setReadCount leaves the read label as setViewState left it.
     */
    private HashMap<Long, MemberInfo> memberInfoHashMap;
    private ProgressBar pbSending;
    private ImageButton ibSendFail;

    private LinearLayout llDetailMsgContainer;


    private String msg;
    private long createdAt;
    private long chatId;
    private int userCount;
    private long roomId;
    private String usrPk;
    private int isCanceled; // 1 : canceled
    private int type;

    /**
     * Null or empty for ordinary messages; on resend a non-empty value makes the request a
     * TYPE_LONG_MESSAGE.
     */
    private String longMsg;

    /**
     * Looked up per row from the room id, and then passed to the action dialog, the resend
     * broadcast and the detail viewer.
     */
    private int roomType;

    private boolean isSearchMode;
    private String mSearchWord;

    /**
     * Inflates with a null parent, so the caller attaches getView() to its list; the view lookups
     * here run once and are reused on every rebind.
     */
    public SendMsgHolder(Context context, HashMap<Long, MemberInfo> memberInfoHashMap) {
        this.context = context;
        v = LayoutInflater.from(context).inflate(R.layout.li_chat_send_message, null);

        tvReadCount = (TextView) v.findViewById(R.id.tv_send_read);
        tvDate = (TextView) v.findViewById(R.id.tv_send_date);
        tvMsg = (TextView) v.findViewById(R.id.tv_send_msg);
        llDetailMsgContainer = (LinearLayout) v.findViewById(R.id.ll_detail_msg_container);

        pbSending = (ProgressBar) v.findViewById(R.id.pb_sending);
        ibSendFail = (ImageButton) v.findViewById(R.id.ib_send_fail);
        this.memberInfoHashMap = memberInfoHashMap;

        rlWebsiteSummary = (RelativeLayout) v.findViewById(R.id.rl_website_summary);
    }

    @Override
    public View getView() {
        return v;
    }

    /**
     * getColumnIndexOrThrow throws if the cursor lacks any of these columns. initView runs before
     * setReadCount, so the sent state makes the read label visible first and setReadCount can then
     * hide it again when the count is zero.
     */
    @Override
    public void invalidateView(Cursor cursor) {
        this.msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
        this.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
        this.chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
        this.userCount = cursor.getInt(cursor.getColumnIndexOrThrow("userCount"));
        this.roomId = cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
        this.usrPk = cursor.getString(cursor.getColumnIndexOrThrow("usrChatPK"));
        this.isCanceled = cursor.getInt(cursor.getColumnIndexOrThrow("isCanceled"));
        this.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        this.longMsg = cursor.getString(cursor.getColumnIndexOrThrow("longMsg"));

        this.roomType = ChatRoomDataHandler.getRoomType(context, roomId);

        initView();

        setMsg();
        setCreatedAt();
        setReadCount();
    }

    private void initView() {
        // The holder is reused across rows, so the detail container is reset before the type
        // decides whether a long message shows it again.
        showDetailMsgContainer(false);
        // A temp message shows as sending (VIEW_STATE_SENDING). Anything else shows as sent (VIEW_STATE_SENT), and only
        // long messages show the detail container.
        if (type == ChatData.TYPE_TEMP_MSG) {
            setViewState(VIEW_STATE_SENDING);
        } else {
            setViewState(VIEW_STATE_SENT);
            if (type == ChatData.TYPE_LONG_MESSAGE) showDetailMsgContainer(true);
            else showDetailMsgContainer(false);
        }

        // A new listener is set on each bind; chatId, memberInfoHashMap and roomType are fields,
        // so they are read when the press happens, not when the listener is made.
        tvMsg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                view.startAnimation(AnimationUtils.makeBubbleAnimation(context, view, 300L));

                FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
                // The recipient map is computed at press time, and an empty result turns off the
                // check-recipients action in the dialog.
                final HashMap<Long, MemberInfo> recipientsMemberInfoHashMap = MemberInfoService.getRecipientMemberName(chatId, memberInfoHashMap);
                BubbleActionDialog dialog = new BubbleActionDialog();
                dialog.setChatIdAndType(chatId, 1, ChatUtils.isSecretRoom(roomType));
                dialog.setEnableCheckRecipients(recipientsMemberInfoHashMap.size() > 0);
                dialog.setListener(new BubbleActionDialog.OnBubbleActionListener() {

                    @Override
                    public void onMessageDownload(long chatId) {
                    }

                    @Override
                    public void onMessageSaveSDCard(long chatId) {

                    }

                    // Copy and share act on the displayed text, which in search mode is the
                    // highlighted version of msg.
                    @Override
                    public void onMessageCopy(long chatId) {
                        copyTextData(tvMsg);
                    }

                    @Override
                    public void onMessageShare(long chatId) {
                        shareTextMessage(tvMsg.getText().toString());
                    }

                    @Override
                    public void onMessageViewInfo(long chatId) {

                    }

                    @Override
                    public void onCheckRecipients(long chatId) {
                        DialogManager.showRecipientDialog(context, recipientsMemberInfoHashMap);
                    }

                });
                dialog.show(fm, "");
                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        // A canceled row overrides the state chosen above and shows the fail button. In the
        // sending and sent states that button is hidden, so its listener only matters here.
        if (isCanceled == 1) {
            setViewState(VIEW_STATE_FAIL);

            ibSendFail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogManager.showQuestionDialog(context, context.getString(R.string.dialog_resend_title), context.getString(R.string.dialog_resend_body)
                            , context.getString(R.string.message_resend), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 취소한 메시지 보내기 시도 횟수 0으로 초기화
                                    String where = "enterprise_id = ? AND user_key = ? AND chatId = ?";
                                    String[] whereArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId)};
                                    ContentValues values = new ContentValues();
                                    values.put("failCount", 0);
                                    context.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI,
                                             values,
                                             where,
                                            whereArgs);

                                    // The request goes through LocalBroadcastManager, so only
                                    // receivers in this process get it. For example, longMsg null
                                    // or "" sends TYPE_MESSAGE, and any other value sends
                                    // TYPE_LONG_MESSAGE; msg and longMsg are passed either way.
                                    Intent reqTalkIntent = new Intent("kr.pelvomex.k_messenger.ACTION_REQ_TALK");
                                    if (Strings.isNullOrEmpty(longMsg)) { // LONG_MESSAGE 아님
                                        reqTalkIntent.putExtra("extra_req_talk", new ReqTalk(msg, longMsg, roomId, usrPk, ChatData.TYPE_MESSAGE));
                                    } else {
                                        reqTalkIntent.putExtra("extra_req_talk", new ReqTalk(msg, longMsg, roomId, usrPk, ChatData.TYPE_LONG_MESSAGE));
                                    }
                                    reqTalkIntent.putExtra("room_type", roomType);
                                    reqTalkIntent.setPackage(context.getPackageName());
                                    reqTalkIntent.setPackage(context.getPackageName());
                                    LocalBroadcastManager.getInstance(GlobalApplication.INSTANCE).sendBroadcast(reqTalkIntent);

                                    // The bubble switches to sending at once, without waiting for
                                    // a reply, and the stored canceled flag is cleared.
                                    setViewState(VIEW_STATE_SENDING);

                                    showDetailMsgContainer(false);

                                    ChatMsgDataHandler.setCanceled(context, chatId, false);
                                }
                            }, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choosing the negative button removes the message row from
                                    // storage instead of resending it.
                                    ChatMsgDataHandler.deleteMsg(context, chatId);
                                }
                            });
                }
            });
        }

    }

    private void setMsg() {
        // The match ignores case. For example, msg "Hello World" with search word "world" gets
        // highlighted, while "Hi" falls through to plain text.
        if (isSearchMode && msg.toLowerCase().contains(mSearchWord.toLowerCase())) {
             tvMsg.setText(ChatUtils.highlightSearchWord(msg, mSearchWord));
        } else {
            tvMsg.setText(msg);
        }

        // getUrls reads the link spans of the text just set, so this check has to come after
        // setText.
        if (GlobalSharedPreference.isBetaFeatureOn(context) && isTextViewContainsWebLink()) {
            rlWebsiteSummary.setVisibility(View.VISIBLE);
            // Only the first link in the message is summarized.
            final String url = tvMsg.getUrls()[0].getURL();
            // tvMsg's tag remembers the last summarized URL; when a rebind shows the same URL,
            // ignoring case, the method returns before touching the fetch task.
            if (tvMsg.getTag() != null && tvMsg.getTag() instanceof String
                    && ((String) tvMsg.getTag()).equalsIgnoreCase(url)) {
                Log.e(TAG,"setMsg() : already setted # 1");
                return;
            }
            tvMsg.setTag(url);

            // The summary view's tag holds the task started by an earlier bind; a task for a
            // different URL is canceled with interruption.
            if (rlWebsiteSummary.getTag() != null && (rlWebsiteSummary.getTag() instanceof WebsiteFetchAsyncTask)) {
                WebsiteFetchAsyncTask asyncTask = (WebsiteFetchAsyncTask) rlWebsiteSummary.getTag();
                if (url.equalsIgnoreCase(asyncTask.getUrl())) {
                    Log.i(TAG,"setMsg() : already setted #2");
                } else {
                    asyncTask.cancel(true);
                }
            }

            // The new task is stored in the view's tag so the next bind can find it.
            // THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks instead of queuing it on the
            // default serial executor.
            WebsiteFetchAsyncTask asyncTask = new WebsiteFetchAsyncTask(context, rlWebsiteSummary, chatId, url);
            rlWebsiteSummary.setTag(asyncTask);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatId);
        } else {
            // Clearing the URL tag makes a later bind that does show a link start a fresh fetch
            // instead of returning early.
            rlWebsiteSummary.setVisibility(View.GONE);
            tvMsg.setTag(null);
        }
    }

    /**
     * Returns true when the text view holds at least one URL span, and false when the view is null
     * or the spans are null or empty.
     */
    private boolean isTextViewContainsWebLink() {
        if (tvMsg == null) {
            Log.e(TAG, "isTextViewContainsWebLink() : TextView is null");
            return false;
        }
        URLSpan[] urls = tvMsg.getUrls();
        if (urls != null && urls.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setCreatedAt() {
        // The pattern gives the locale's AM/PM marker, the hour from 1 to 12 with no padding and
        // two-digit minutes. For example, 14:05 formats as "PM 2:05" in an English locale;
        // createdAt is treated as epoch milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("a h:mm");
        String chatSendDateTimeStr = format.format(createdAt);
        tvDate.setText(chatSendDateTimeStr);
    }

    private void setReadCount() {
        if (memberInfoHashMap != null) {
            // A count of zero hides the label. For example, userCount 5 with readCnt 3 formats the
            // suffix string with 3, while userCount 2 with readCnt 1 shows the plain read string.
            int readCnt = MemberInfoService.getReadCount(chatId, memberInfoHashMap);
            if (readCnt == 0) {
                tvReadCount.setVisibility(View.GONE);
            } else {
                String readStr;
                if (userCount > 2) { // 2명 초과의 채팅에서만 사람수 표시
                    readStr = context.getString(R.string.chat_read_suffix, readCnt);
                } else {
                    readStr = context.getString(R.string.chat_read);
                }
                tvReadCount.setText(readStr);
                tvReadCount.setVisibility(View.VISIBLE);
            }
        }
    }

    private void shareTextMessage(final String text) {
        // Index 0 in this array matches case 0 below (this app's own share screen) and index 1
        // matches case 1 (other apps).
        String[] options = {context.getString(R.string.share_to_internal_app), context.getString(R.string.share_to_external_app)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        // An explicit class target sends the text straight to
                        // ShareContentsActivity without a chooser.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.setType("text/plain");
                        intent.setClass(context, ShareContentsActivity.class);
                        context.startActivity(intent);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.setType("text/plain");

                        PackageManager pm = context.getPackageManager();
                        // Flag 0 lists every activity that takes ACTION_SEND with text/plain, this
                        // app's own included; the loop below drops those by package name.
                        List<ResolveInfo> launchables = pm.queryIntentActivities(intent, 0);

                        Intent chooserIntent;
                        Intent dummyIntent;
                        List<Intent> dummyIntents = new ArrayList<>();
                        if (!launchables.isEmpty()) {
                            for (ResolveInfo resolveInfo : launchables) {
                                // Each app gets its own intent, because setPackage would change a
                                // shared one.
                                dummyIntent = createShareIntent(text); // init
                                if (!resolveInfo.activityInfo.packageName.equalsIgnoreCase(context.getApplicationInfo().packageName)) {
                                    dummyIntent.setPackage(resolveInfo.activityInfo.packageName);
                                    dummyIntents.add(dummyIntent);
                                }
                            }
                        }
                        // When no other app can receive the text, the menu closes and nothing is
                        // launched.
                        if (dummyIntents.isEmpty()) {
                            break;
                        }

                        // The first per-app intent becomes the chooser's target and the rest go in
                        // EXTRA_INITIAL_INTENTS, so the chooser lists only those packages.
                        chooserIntent = Intent.createChooser(dummyIntents.remove(0), context.getString(R.string.share_via));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, dummyIntents.toArray(new Parcelable[]{}));

                        context.startActivity(chooserIntent);
                        break;
                    }
                }
            }
        });
        builder.create();

        builder.show();
    }

    /**
     * Builds the same send action, type and text extra as the base intent in case 1, so each copy
     * can be tied to one package.
     */
    private static Intent createShareIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    @SuppressWarnings("deprecation")
    private void copyTextData(TextView tv) {
        // Below API 11 only the older android.text.ClipboardManager exists; newer releases store a
        // ClipData labeled "Copied text". Both use the application context, so the copy does not
        // depend on the activity.
        if (Build.VERSION.SDK_INT < 11) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) GlobalApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(tv.getText());
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) GlobalApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied text", tv.getText());
			clipboard.setPrimaryClip(clip);
		}
		DialogManager.showSimpleToast(GlobalApplication.INSTANCE, GlobalApplication.INSTANCE.getString(R.string.dialog_copy_message_to_clipbard));
    }

    /**
     * State VIEW_STATE_SENDING is sending, VIEW_STATE_SENT is sent and VIEW_STATE_FAIL is send failed. Date and read count are visible
     * only in the sent state.
     */
    private void setViewState(int state) {
        // A state value other than these three changes no visibility.
        switch (state) {
            case VIEW_STATE_SENDING: { // sending
                pbSending.setVisibility(View.VISIBLE);
                ibSendFail.setVisibility(View.GONE);

                tvDate.setVisibility(View.GONE);
                tvReadCount.setVisibility(View.GONE);
                break;
            }
            case VIEW_STATE_SENT: { // sent
                pbSending.setVisibility(View.GONE);
                ibSendFail.setVisibility(View.GONE);

                tvDate.setVisibility(View.VISIBLE);
                tvReadCount.setVisibility(View.VISIBLE);
                break;
            }
            case VIEW_STATE_FAIL: { // send fail
                pbSending.setVisibility(View.GONE);
                ibSendFail.setVisibility(View.VISIBLE);

                tvDate.setVisibility(View.GONE);
                tvReadCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hiding keeps any earlier click listener, but a GONE view gets no clicks.
     */
    private void showDetailMsgContainer(boolean isShow) {
        if (isShow) {
            llDetailMsgContainer.setVisibility(View.VISIBLE);
            llDetailMsgContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The viewer gets roomId, chatId and roomType read from the fields at click
                    // time, not the text itself.
                    Intent detailIntent = new Intent(context, TextViewerActivity.class);
                    detailIntent.putExtra("roomId", roomId);
                    detailIntent.putExtra("chatId", chatId);
                    detailIntent.putExtra("roomType", roomType);
                    context.startActivity(detailIntent);
                }
            });
        } else {
            llDetailMsgContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Only setMsg reads this flag, so a change takes effect at the next invalidateView.
     */
    @Override
    public void setSearchMode(boolean isSearchMode) {
        this.isSearchMode = isSearchMode;
    }

    @Override
    public void setSearchWord(String mSearchWord) {
        this.mSearchWord = mSearchWord;
    }
}
