/*
 * Binds one received sticker row: invalidateView reads the row's columns, parses the message body
 * into sticker data, then installs the long-press menu and shows the sticker image, the sender and
 * the time. The sticker is taken from the image loader's disk cache when present; otherwise a
 * placeholder is shown while it downloads, and currentStickerPath keeps a late download from
 * overwriting a view already rebound to another sticker. In the long-press menu only the
 * recipients check does anything.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.db.Manager.ChatDBManager;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.Chat.StickerData;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.service.MemberInfoService;
import kr.pelvomex.k_messenger.ui.widget.BubbleActionDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.ui.widget.dialog.ProfileDialog;
import kr.pelvomex.k_messenger.util.AnimationUtils;
import kr.pelvomex.k_messenger.util.ChatUtils;

public class RecvStickerHolder implements IMsgHolder {
    private static final String TAG = "ReceiveStickerHolder";
    private View v;
    private Context context;
    private TextView tvName, tvRank, tvDate;
    private StickerData stickerData;

    private ImageView ivProfile, ivSticker;
    //msg
    private long roomId, chatId, senderId, createdAt;
    private int userCount;
    private String msg;
    private HashMap<Long, MemberInfo> memberInfoHashMap;
    /**
     * Path of the sticker this holder was last bound to; the download callback compares against
     * it.
     */
    private String currentStickerPath;

    public RecvStickerHolder(Context context, HashMap<Long, MemberInfo> memberInfoHashMap) {
        this.context = context;
        // Inflated without a parent; the caller attaches the view returned by getView.
        v = View.inflate(context, R.layout.li_chat_receive_sticker, null);
        ivProfile = (ImageView) v.findViewById(R.id.iv_recv_profile);
        tvName = (TextView) v.findViewById(R.id.tv_recv_name);
        tvRank = (TextView) v.findViewById(R.id.tv_recv_rank);
        ivSticker = (ImageView) v.findViewById(R.id.lv_sticker);
        tvDate = (TextView) v.findViewById(R.id.tv_recv_date);
        this.memberInfoHashMap = memberInfoHashMap;
    }
    @Override
    public View getView(){
        return v;
    }
    @Override
    public void invalidateView(Cursor c) {
        msg = c.getString(c.getColumnIndexOrThrow("msg"));
        // Parsed before anything else because setStickerImage reads stickerData.
        stickerData = ChatUtils.parseToStickerData(msg);
        createdAt = c.getLong(c.getColumnIndexOrThrow("createdAt"));
        userCount = c.getInt(c.getColumnIndexOrThrow("userCount"));
        roomId = c.getLong(c.getColumnIndexOrThrow("roomId"));
        chatId = c.getLong(c.getColumnIndexOrThrow("chatId"));
        senderId = c.getLong(c.getColumnIndexOrThrow("sender"));
        initView();
        setStickerImage();
        setName();
        setCreatedAt();
    }

    private void initView() {
        // Reinstalled on every bind; the listener reads chatId when pressed, so it follows the
        // latest bind.
        ivSticker.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Animation animation = AnimationUtils.makeBubbleAnimation(context, v, 300L);
                v.startAnimation(animation);

                final FragmentManager supportFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();

                final HashMap recipientsMemberInfoHashMap = MemberInfoService.getRecipientMemberName(chatId, memberInfoHashMap);

                BubbleActionDialog bubbleActionDialog = new BubbleActionDialog();
                // Unlike text messages, the third argument is fixed at true rather than derived
                // from the room type.
                bubbleActionDialog.setChatIdAndType(chatId, 4, true);
                bubbleActionDialog.setEnableCheckRecipients(recipientsMemberInfoHashMap.size() > 0);
                bubbleActionDialog.setListener(new BubbleActionDialog.OnBubbleActionListener() {
                    // Copy, share, view-info, download and save-to-card are no-ops for stickers.
                    @Override
                    public void onMessageCopy(long chatId) {

                    }

                    @Override
                    public void onMessageShare(long chatId) {

                    }

                    @Override
                    public void onMessageViewInfo(long chatId) {

                    }

                    @Override
                    public void onMessageDownload(long chatId) {

                    }

                    @Override
                    public void onMessageSaveSDCard(long chatId) {

                    }

                    @Override
                    public void onCheckRecipients(long chatId) {
                        DialogManager.showRecipientDialog(context, recipientsMemberInfoHashMap);
                    }
                });
                bubbleActionDialog.show(supportFragmentManager,"");
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    private void setName() {
        MemberInfo memberInfo = memberInfoHashMap.get(senderId);
        tvRank.setText("");
        // Cleared on each bind so a reused view gets a profile tap only when the current sender
        // has a database record.
        ivProfile.setOnClickListener(null);
        if (memberInfo == null) {
            tvName.setText(context.getString(R.string.unknown_user));
            ivProfile.setImageResource(R.drawable.img_profile_company_54);
        } else {
            tvName.setText(memberInfo.getMemberName());
            // Profile path comes from the shared map by member key; a null or empty entry falls
            // back to the default avatar.
            String path = ImageLoaderService.getProfileImageHashMap().get(memberInfo.getMemberKey());
            if (Strings.isNullOrEmpty(path))
                ivProfile.setImageResource(R.drawable.img_profile_company_54);
            else {
                ImageLoaderService.getInstance().setProfileImage(ivProfile, path);
            }
            // A database record, when present, overrides name and rank and enables the profile
            // dialog tap.
            final Member member = ChatDBManager.getInstance().getTitleMemberInfo(senderId);

            if (null!=member) {
                tvName.setText(member.getName());
                tvRank.setText(member.getTitleRankName());

                ivProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ProfileDialog((BaseActionBarChattingActivity) context, member.getUniqueId()).show();
                    }
                });
            }
        }
    }

    private void setStickerImage() {
        // The same string is the cache key and the download path, e.g. sticker id 12 and number 3
        // give 12/3.png.
        final String stickerPath = String.format(stickerData.getSticker().getId() + "/" + stickerData.getSticker().getNum() + ".png");
        currentStickerPath = stickerPath;

        // A disk-cache hit is shown straight from the file, with no download or callback.
        File stickerFile = ImageLoader.getInstance().getDiskCache().get(stickerPath);
        if(null!=stickerFile && stickerFile.exists()){
            ivSticker.setImageURI(Uri.fromFile(stickerFile));
        }else{
            final String[] stickerPaths = {stickerPath};
            // The placeholder goes up first so a reused view does not keep showing the previous
            // sticker during the download.
            ivSticker.setImageResource(R.drawable.sticker_default);
            ImageLoaderService.getInstance().downloadStickerImage(new ImageLoaderService.DownloadStickerImageAsyncTask.OnDownloadStickerListener() {
                @Override
                public void onFinish(String imagePath) {
                    // The bitmap is set on ivSticker when loading completes, only if the holder
                    // still shows the same sticker.
                    ImageLoader.getInstance().loadImage(imagePath, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Log.d(TAG, "onLoadingComplete (line 64): setStickerImage 성공");
                            // Example: bound to 12/3.png, then rebound to 7/1.png before loading
                            // ends; 12/3.png no longer equals currentStickerPath, so the bitmap is
                            // dropped.
                            if (stickerPath.equals(currentStickerPath)) {
                                ivSticker.setImageBitmap(loadedImage);
                            }
                        }
                    });
                }

                @Override
                public void onFailed() {
                    // On failure the placeholder stays in place.
                    Log.d(TAG, "onFailed (line 72): setStickerImage 실패");
                }
            }, stickerPaths);
        }
    }

    private void setCreatedAt() {
        // Epoch milliseconds formatted with an AM/PM marker and unpadded hour, e.g. 09:30 gives AM
        // 9:30 in an English locale.
        SimpleDateFormat sdf = new SimpleDateFormat("a h:mm");
        String date = sdf.format(createdAt);
        tvDate.setText(date);
    }
}
