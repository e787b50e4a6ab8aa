/*
 * Binds one received text message row of a chat list. invalidateView copies the message, sender,
 * room and type columns of the cursor row into fields, looks up the room type, then installs
 * listeners and fills in the sender name and avatar, the message text and the time. Listeners are
 * reinstalled on every bind and read the fields only when clicked, so they act on whichever row
 * was bound last. A long press opens a bubble action menu for copy, share and a recipient check,
 * and long messages get a tap-through to a full-text viewer. In search mode the matching text is
 * highlighted, and when a beta preference is on, the first link gets a website summary fetched in
 * the background, with view tags tracking the URL and the task already running.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.AdvertiserProfileImageViewerActivity;
import kr.pelvomex.k_messenger.activity.ShareContentsActivity;
import kr.pelvomex.k_messenger.activity.TextViewerActivity;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.Manager.ChatDBManager;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.service.MemberInfoService;
import kr.pelvomex.k_messenger.ui.widget.BubbleActionDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.ui.widget.dialog.ProfileDialog;
import kr.pelvomex.k_messenger.util.AnimationUtils;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.fetchwebsite.WebsiteFetchAsyncTask;

/**
 * The context must be an AppCompatActivity for the long-press menu and a
 * BaseActionBarChattingActivity for the profile dialog, because it is cast to each of these at
 * click time.
 */
public class RecvMsgHolder implements IMsgHolder, SearchTargetHolder {
    private static final String TAG = RecvMsgHolder.class.getSimpleName();
    private View v;
    private Context context;
    private TextView tvName, tvRank, tvDate, tvMsg;
    private ImageView ivProfile;
    /**
     * Refreshed from roomId on every bind; setName, the profile click and the detail viewer all
     * branch on it or pass it along.
     */
    private int roomType;
    //msg
    private long roomId, chatId, senderId, createdAt;
    private String msg;
    /**
     * Map from sender id to member info, supplied by the creator; a sender missing from it is
     * shown as an unknown user.
     */
    private HashMap<Long, MemberInfo> memberInfoHashMap;
    /**
     * Message type column; only ChatData.TYPE_LONG_MESSAGE shows the detail container.
     */
    private int type;

    private LinearLayout llDetailMsgContainer;
    private RelativeLayout rlWebsiteSummary;

    /**
     * Search state is set through SearchTargetHolder but only applied when setMsg runs at the next
     * bind.
     */
    private boolean isSearchMode;
    private String mSearchWord;

    public RecvMsgHolder(Context context, HashMap<Long, MemberInfo> memberInfoHashMap) {
        this.context = context;
        // Inflated without a parent, so the caller attaches the view returned by getView, and
        // layout params of the XML root are not applied.
        v = LayoutInflater.from(context).inflate(R.layout.li_chat_receive_message, null);
        ivProfile = (ImageView) v.findViewById(R.id.iv_recv_profile);
        tvName = (TextView) v.findViewById(R.id.tv_recv_name);
        tvRank = (TextView) v.findViewById(R.id.tv_recv_rank);
        tvDate = (TextView) v.findViewById(R.id.tv_recv_date);
        tvMsg = (TextView) v.findViewById(R.id.tv_recv_msg);
        llDetailMsgContainer = (LinearLayout) v.findViewById(R.id.ll_detail_msg_container);
        rlWebsiteSummary = (RelativeLayout) v.findViewById(R.id.rl_website_summary);
        this.memberInfoHashMap = memberInfoHashMap;

    }

    @Override
    public void invalidateView(Cursor c) {
        // Each column is found with getColumnIndexOrThrow, so a cursor lacking any of these names
        // throws IllegalArgumentException instead of binding a partial row.
        msg = c.getString(c.getColumnIndexOrThrow("msg"));
        createdAt = c.getLong(c.getColumnIndexOrThrow("createdAt"));
        senderId = c.getLong(c.getColumnIndexOrThrow("sender"));
        chatId = c.getLong(c.getColumnIndexOrThrow("chatId"));
        roomId = c.getLong(c.getColumnIndexOrThrow("roomId"));
        type = c.getInt(c.getColumnIndexOrThrow("type"));
        // roomType must be known before initView and setName run, because both branch on it.
        roomType = ChatRoomDataHandler.getRoomType(context, roomId);
        // Every step below reads the fields filled above, and setName must follow initView for its
        // profile listener to take effect.
        initView();
        setName();
        setMsg();
        setCreatedAt();
    }

    private void setName() {
        MemberInfo memberInfo = memberInfoHashMap.get(senderId);
        // Cleared first because the view is reused; a sender without a database record would
        // otherwise keep the previous row's rank.
        tvRank.setText("");

        if (memberInfo == null) {
            // Unknown sender: fallback name and default avatar, and no database override below.
            tvName.setText(context.getString(R.string.unknown_user));
            ivProfile.setImageResource(R.drawable.img_profile_company_54);
        } else {
            tvName.setText(memberInfo.getMemberName());
            // room type 3: advertiser room
            if(roomType == 3){
                // Advertiser avatars load from a path built from the member key, e.g. key abc
                // gives advertiser/thumb/abc, with no fallback image.
                final String path = "advertiser/thumb/"+memberInfo.getMemberKey();
                ImageLoaderService.getInstance().setProfileImage(ivProfile, path);
            } else {
                // Other rooms look the key up in a shared profile-path map; a null or empty entry
                // falls back to the default avatar.
                String path = ImageLoaderService.getProfileImageHashMap().get(memberInfo.getMemberKey());
                if (Strings.isNullOrEmpty(path))
                    ivProfile.setImageResource(R.drawable.img_profile_company_54);
                else {
                    ImageLoaderService.getInstance().setProfileImage(ivProfile, path);
                }
            }

            // A database member record, when present, overrides the name from the map and supplies
            // the rank text.
            final Member member = ChatDBManager.getInstance().getTitleMemberInfo(senderId);

            if (null != member) {
                tvName.setText(member.getName());
                tvRank.setText(member.getTitleRankName());

                // Outside advertiser rooms, replaces the listener installed by initView.
                if (roomType != 3) ivProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ProfileDialog((BaseActionBarChattingActivity) context, member.getUniqueId()).show();
                    }
                });
            }
        }
    }

    /**
     * Called from invalidateView after the fields are set; the listeners capture the holder, not
     * values, so a click uses the fields current at click time.
     */
    public void initView() {
        // Every other type hides the container, so a reused view never keeps it visible from an
        // earlier long message.
        if (type == ChatData.TYPE_LONG_MESSAGE) {
            showDetailMsgContainer(true);
        } else {
            showDetailMsgContainer(false);
        }
        tvMsg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Animation animation = AnimationUtils.makeBubbleAnimation(context, v, 300L);
                v.startAnimation(animation);
                // Recipients are computed at press time; the check-recipients action is enabled
                // only when this map has at least one entry.
                final HashMap recipientsMemberInfoHashMap = MemberInfoService.getRecipientMemberName(chatId, memberInfoHashMap);

                BubbleActionDialog bubbleActionDialog = new BubbleActionDialog();
                // The secret-room flag comes from the roomType of the current bind.
                bubbleActionDialog.setChatIdAndType(chatId, 1, ChatUtils.isSecretRoom(roomType));
                bubbleActionDialog.setEnableCheckRecipients(recipientsMemberInfoHashMap.size() > 0);
                bubbleActionDialog.setListener(new BubbleActionDialog.OnBubbleActionListener() {
                    @Override
                    public void onMessageCopy(long chatId) {
                        // Copy and share act on what the view currently shows, which in search
                        // mode is the highlighted text; share passes its plain string.
                        copyTextData(tvMsg);
                    }

                    @Override
                    public void onMessageShare(long chatId) {
                        shareTextMessage(tvMsg.getText().toString());
                    }

                    @Override
                    public void onCheckRecipients(long chatId) {
                        DialogManager.showRecipientDialog(context, recipientsMemberInfoHashMap);
                    }

                    // View-info, download and save-to-card do nothing for text messages.
                    @Override
                    public void onMessageViewInfo(long chatId) {

                    }

                    @Override
                    public void onMessageDownload(long chatId) {

                    }

                    @Override
                    public void onMessageSaveSDCard(long chatId) {

                    }
                });

                // Casting the context throws ClassCastException if the holder was built with a
                // context that is not an AppCompatActivity.
                bubbleActionDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "");
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advertiser rooms open an image viewer with key and name extras; other rooms open
                // the profile dialog for the database record. Either branch does nothing when its
                // lookup for senderId finds no entry.
                if(roomType == 3){
                    MemberInfo memberInfo = memberInfoHashMap.get(senderId);
                    if (memberInfo == null) {
                        return;
                    }
                    Intent intent = new Intent(context, AdvertiserProfileImageViewerActivity.class);
                    intent.putExtra("member_key", memberInfo.getMemberKey());
                    intent.putExtra("member_name", memberInfo.getMemberName());
                    context.startActivity(intent);
                }else {
                    final Member member = ChatDBManager.getInstance().getTitleMemberInfo(senderId);
                    if (member == null) {
                        return;
                    }
                    new ProfileDialog((BaseActionBarChattingActivity)context, member.getUniqueId()).show();
                }
            }
        });
    }

    @Override
    public View getView() {
        return v;
    }

    /**
     * The text is set first because the link check reads the URL spans of the text just set.
     */
    private void setMsg() {
        if (isSearchMode) {
            // The match ignores case, e.g. search word Hello matches hello world; in search mode
            // mSearchWord must be non-null because it is lowercased here.
            if (msg.toLowerCase().contains(mSearchWord.toLowerCase())) {
                tvMsg.setText(ChatUtils.highlightSearchWord(msg, mSearchWord));
            } else {
                tvMsg.setText(msg);
            }
        } else {
            tvMsg.setText(msg);
        }

        if (GlobalSharedPreference.isBetaFeatureOn(context) && isTextViewContainsWebLink()) {
            rlWebsiteSummary.setVisibility(View.VISIBLE);
            // Only the first URL in the text gets a preview.
            final String url = tvMsg.getUrls()[0].getURL();

            // tvMsg's tag holds the last previewed URL; a rebind with the same URL, compared
            // ignoring case, returns here and keeps the existing summary.
            if (tvMsg.getTag() != null && tvMsg.getTag() instanceof String && ((String)tvMsg.getTag()).equalsIgnoreCase(url)) {
                // setted
                Log.e(TAG, "setMsg() : already setted # 1");
                return;
            } else {
                tvMsg.setTag(url);
            }

            // rlWebsiteSummary's tag holds the task last started for this view; a task for a
            // different URL is cancelled with interruption so its result does not land in this
            // reused row.
            if (rlWebsiteSummary.getTag() != null && rlWebsiteSummary.getTag() instanceof WebsiteFetchAsyncTask) {
                WebsiteFetchAsyncTask task = (WebsiteFetchAsyncTask) rlWebsiteSummary.getTag();
                if (url.equalsIgnoreCase(task.getUrl())) {
                    // has a task and already setted
                    Log.i(TAG, "setMsg() : already setted #2");
                } else {
                    // different chat cell
                    task.cancel(true);
                }
            }

            // A new task is started and stored in the tag whichever branch ran above; the thread
            // pool executor lets several previews load in parallel instead of queuing on the
            // serial executor.
            WebsiteFetchAsyncTask websiteFetchAsyncTask = new WebsiteFetchAsyncTask(context, rlWebsiteSummary, chatId, url);
            rlWebsiteSummary.setTag(websiteFetchAsyncTask);
            websiteFetchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatId);
        } else {
            // No preview: hide the summary and clear the URL tag so a later bind with a link
            // starts a fresh fetch.
            rlWebsiteSummary.setVisibility(View.GONE);
            tvMsg.setTag(null);
        }
    }

    /**
     * True when getUrls reports at least one URLSpan in the current text; a null view or an empty
     * or null array counts as no link.
     */
    private boolean isTextViewContainsWebLink() {
        if (tvMsg == null) {
            Log.e(TAG, "isTextViewContainsWebLink() : TextView is null");
            return false;
        }

        URLSpan[] links = tvMsg.getUrls();

        if (links != null && links.length>0) {
            return true;
        } else {
            return false;
        }
    }


    private void initListener(long chatId) {
    }

    private void setCreatedAt() {
        // Formats createdAt, epoch milliseconds passed as a Long, in the default time zone and
        // locale with an AM/PM marker and unpadded hour, e.g. 15:05 gives PM 3:05 in an English
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("a h:mm");
        String date = sdf.format(createdAt);
        tvDate.setText(date);
    }

    @SuppressLint("NewApi")
    private void copyTextData(TextView text) {
        // Below Honeycomb only the older text ClipboardManager exists; from Honeycomb on, a
        // plain-text ClipData labelled Copied text becomes the primary clip. Both go through the
        // application context, and a toast confirms afterwards.
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) GlobalApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text.getText());
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) GlobalApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied text", text.getText());
            clipboard.setPrimaryClip(clip);
        }
        DialogManager.showSimpleToast(GlobalApplication.INSTANCE, GlobalApplication.INSTANCE.getString(R.string.dialog_copy_message_to_clipbard));
    }

    /**
     * Item 0 sends the text to ShareContentsActivity inside the app; item 1 builds a chooser
     * limited to other apps.
     */
    private void shareTextMessage(final String text) {
        final String[] items = {context.getString(R.string.share_to_internal_app), context.getString(R.string.share_to_external_app)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        shareIntent.setType("text/plain");
                        shareIntent.setClass(context, ShareContentsActivity.class);
                        context.startActivity(shareIntent);

                        break;
                    case 1:
                        Intent initialShareIntent = new Intent(Intent.ACTION_SEND);
                        initialShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        initialShareIntent.setType("text/plain");
                        // Lists every activity that accepts a text/plain send; each one outside
                        // this app's own package gets its own package-pinned intent, so a package
                        // with two such activities yields two entries.
                        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(initialShareIntent, 0);
                        List<Intent> targetedShareIntents = new ArrayList<Intent>();
                        if(!resInfo.isEmpty()){
                            for (ResolveInfo info : resInfo) {
                                Intent targeted = createShareIntent(text);

                                // skip this app itself
                                if (info.activityInfo.packageName.equalsIgnoreCase(context.getApplicationInfo().packageName))
                                    continue;

                                targeted.setPackage(info.activityInfo.packageName);
                                targetedShareIntents.add(targeted);
                            }
                        }
                        // With no outside targets the dialog closes without starting anything.
                        if (targetedShareIntents.isEmpty()) break;
                        // The first intent becomes the chooser's main target and the rest go in as
                        // initial intents, so every listed app is offered.
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getString(R.string.share_via));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                        context.startActivity(chooserIntent);
                        break;
                }
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * A fresh intent per target, since each one gets its own package set on it.
     */
    private static Intent createShareIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * The viewer gets roomId, chatId and roomType, read from the fields at tap time, not at bind
     * time.
     */
    private void showDetailMsgContainer(boolean isShow) {
        if (isShow) {
            llDetailMsgContainer.setVisibility(View.VISIBLE);
            llDetailMsgContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, TextViewerActivity.class);

                    i.putExtra("roomId", roomId);
                    i.putExtra("chatId", chatId);
                    i.putExtra("roomType", roomType);

                    context.startActivity(i);
                }
            });
        } else {
            llDetailMsgContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSearchMode(boolean isSearchMode) {
        // Only stored; takes effect when setMsg runs at the next invalidateView.
        this.isSearchMode = isSearchMode;
    }

    @Override
    public void setSearchWord(String searchWord) {
        mSearchWord = searchWord;
    }
}
