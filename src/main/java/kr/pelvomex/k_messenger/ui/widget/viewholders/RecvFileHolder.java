/*
 * Renders one received file message in a chat list and handles the actions on it. The view is
 * inflated once and reused. invalidateView copies a cursor row into fields and then calls
 * initView, setName and setCreatedAt in turn, and each of them reads those fields. initView parses
 * the message body and shows either a scaled image thumbnail or a file card with an icon, name and
 * size. setImageMode shows one container, hides the other and puts a long-press action menu on the
 * visible one. The menu's share, save and info actions re-read the message by chat id and check
 * any path built from the received file name with isInFilePath before using it.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.AdvertiserProfileImageViewerActivity;
import kr.pelvomex.k_messenger.activity.ShareContentsActivity;
import kr.pelvomex.k_messenger.activity.attach.viewer.FileViewerActivity;
import kr.pelvomex.k_messenger.activity.attach.viewer.FileViewerUtils;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.Manager.ChatDBManager;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.service.MemberInfoService;
import kr.pelvomex.k_messenger.ui.widget.BubbleActionDialog;
import kr.pelvomex.k_messenger.ui.widget.SimpleMessageDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.ui.widget.dialog.ProfileDialog;
import kr.pelvomex.k_messenger.util.AnimationUtils;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * Implements IMsgHolder, so the caller can fetch the view once and rebind it to new cursor rows.
 * The member map is kept by reference and read both at bind time and when a click happens.
 */
public class RecvFileHolder implements IMsgHolder {
    private View v;
    private Context context;
    /**
     * Keyed by sender id; a missing sender is shown as an unknown user by setName.
     */
    private HashMap<Long, MemberInfo> memberInfoHashMap;
    private ImageView ivProfile, ivRecvImage, ivFileType;
    private TextView tvName, tvRank, tvDate, tvFileName, tvFileSize;
    private LinearLayout llFileContainer, llImageContainer;

    /**
     * The fields from here down hold the row bound last. The tap listeners read roomId and chatId
     * from these fields when clicked, so after a rebind they act on the newest row.
     */
    private long roomId;
    private long chatId;
    private String msg;
    private long createdAt, senderId;

    private int roomType;

    public RecvFileHolder(Context context, HashMap<Long, MemberInfo> memberInfoHashMap) {
        this.context = context;
        // Inflated without a parent, so the view is not attached here; whoever calls getView
        // places it.
        v = LayoutInflater.from(context).inflate(R.layout.li_chat_receive_file, null);

        llFileContainer = (LinearLayout) v.findViewById(R.id.ll_recv_file_container);
        llImageContainer = (LinearLayout) v.findViewById(R.id.ll_recv_image_container);

        ivProfile = (ImageView) v.findViewById(R.id.iv_recv_profile);
        tvName = (TextView) v.findViewById(R.id.tv_recv_name);
        tvRank = (TextView) v.findViewById(R.id.tv_recv_rank);
        tvDate = (TextView) v.findViewById(R.id.tv_recv_date);
        ivRecvImage = (ImageView) v.findViewById(R.id.iv_recv_image);

        ivFileType = (ImageView) v.findViewById(R.id.iv_recv_file_type);
        tvFileName = (TextView) v.findViewById(R.id.tv_recv_file_name);
        tvFileSize = (TextView) v.findViewById(R.id.tv_recv_file_size);

        this.memberInfoHashMap = memberInfoHashMap;
    }

    @Override
    public View getView() {
        return v;
    }

    @Override
    public void invalidateView(final Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
        // columns. All fields must be set before the helper calls below read them.
        roomId = cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
        chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
        msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
        senderId = cursor.getLong(cursor.getColumnIndexOrThrow("sender"));

        // Looked up again on every bind. setName and the long-press menu's secret-room flag both
        // depend on it.
        roomType = ChatRoomDataHandler.getRoomType(context, roomId);

        // The order matters only in that all three helpers read the fields set above; none of them
        // depends on another.
        initView();
        setName();
        setCreatedAt();

    }

    private void initView() {
        // This local parsed message shadows the raw-text field of the same name for the rest of
        // the method.
        final FileMsg msg = ChatUtils.parseToFileMsg(this.msg);
        // On a parse failure both containers are hidden, so only the name and time remain visible.
        // Listeners from earlier binds stay attached to the hidden views.
        if (msg == null) {
            Log.e("RecvFileHolder", "initView() : fileMsg parse failed");
            llImageContainer.setVisibility(View.GONE);
            llFileContainer.setVisibility(View.GONE);
            return;
        }

        // Type and extension come only from the file name in the message, not from the file's
        // content.
        CoolchatDef.FILE_TYPE fileType = CommonUtils.getFileType(msg.getName());
        final String ext = CommonUtils.getFileExtension(msg.getName());
        // The preview needs an image type and a length strictly below IMAGE_MAX_SIZE. A larger
        // image, or one exactly at the limit, falls through to the file card with its type icon.
        if (fileType == CoolchatDef.FILE_TYPE.IMAGE && msg.getLength() < CoolchatDef.IMAGE_MAX_SIZE) {
            // 파일이 이미지 확장자를 가지고 있고, 최대 크기 미만의 사진 파일은 이미지로 프리뷰한다.
            ivRecvImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FileViewerActivity.class);
                    intent.putExtra("chat_id", chatId);
                    intent.putExtra("file_ext", ext);
                    context.startActivity(intent);
                }
            });

            // Density converts the thumbnail size, which ImageSize.scale multiplies, into
            // on-screen pixels.
            float deviceDensity = GlobalApplication.INSTANCE.getResources().getDisplayMetrics().density;

            // Each side is raised to at least MIN_THUMBNAIL_SIZE and never shrunk. If the minimum
            // were 100 and the thumbnail 80x240, the size becomes 100x240, and at density 2.0 the
            // scale step gives 200x480.
            int width = CoolchatDef.MIN_THUMBNAIL_SIZE;
            int height = CoolchatDef.MIN_THUMBNAIL_SIZE;

            if (msg.getThumbSize().getW() > width) {
                width = msg.getThumbSize().getW();
            }

            if (msg.getThumbSize().getH() > height) {
                height = msg.getThumbSize().getH();
            }

            ImageSize imageSize = new ImageSize(width, height);
            imageSize = imageSize.scale(deviceDensity);

            // The ImageView is sized before the load starts, so the row keeps its final size while
            // the image arrives.
            ivRecvImage.setLayoutParams(new LinearLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight()));
            ImageLoaderService.getInstance().setThumbnailImage(ivRecvImage, roomId, chatId, msg, createdAt, imageSize);
            // Shows only the image container and attaches the long-press menu to the thumbnail.
            setImageMode(true, chatId, ext);
        } else {
            // Video and every other non-preview type get the same tap action: open the viewer with
            // the chat id and extension.
            if (fileType == CoolchatDef.FILE_TYPE.VIDEO) {
                llFileContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FileViewerActivity.class);
                        intent.putExtra("chat_id", chatId);
                        intent.putExtra("file_ext", ext);
                        context.startActivity(intent);
                    }
                });
            } else {
                llFileContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FileViewerActivity.class);
                        intent.putExtra("chat_id", chatId);
                        intent.putExtra("file_ext", ext);
                        context.startActivity(intent);
                    }
                });
            }

            // 파일 아이콘 가져오기
            TypedArray typeImages = context.getResources().obtainTypedArray(R.array.file_type);
            // The icon is chosen by the FILE_TYPE enum ordinal, so R.array.file_type must list its
            // icons in enum declaration order; an undefined index yields the default of -1. The
            // typed array is recycled and not touched afterwards.
            ivFileType.setImageResource(typeImages.getResourceId(fileType.ordinal(), -1));
            typeImages.recycle();

            tvFileName.setText(msg.getName());
            // The size label is derived from the length declared in the message, not from any file
            // on disk.
            tvFileSize.setText(CommonUtils.humanReadableByteCount(msg.getLength()));

            // Shows only the file card and moves the long-press menu onto it.
            setImageMode(false, chatId, ext);
        }
    }

    /**
     * Rank text and the profile click are cleared first because the view is reused; otherwise a
     * previous row's rank or click target would remain when the sender is unknown or has no title
     * record.
     */
    private void setName() {
        MemberInfo memberInfo = memberInfoHashMap.get(senderId);
        tvRank.setText("");
        ivProfile.setOnClickListener(null);

        // An unknown sender gets a placeholder name and default picture, and no profile click.
        if (memberInfo == null) {
            tvName.setText(context.getString(R.string.unknown_user));
            ivProfile.setImageResource(R.drawable.img_profile_company_54);
        } else {
            tvName.setText(memberInfo.getMemberName());

            // 룸 타입 3: 광고 채팅방
            if (roomType == 3) {
                // In this room type the profile path is built straight from the member key, with
                // no map lookup and no default fallback.
                String profileFileName = "advertiser/thumb/" + memberInfo.getMemberKey();
                ImageLoaderService.getInstance().setProfileImage(ivProfile, profileFileName);
            } else {
                // In other rooms the image name comes from a shared lookup map; a missing or empty
                // entry falls back to the default picture.
                String profileFileName = ImageLoaderService.getProfileImageHashMap().get(memberInfo.getMemberKey());
                if (Strings.isNullOrEmpty(profileFileName)) {
                    ivProfile.setImageResource(R.drawable.img_profile_company_54);
                } else {
                    ImageLoaderService.getInstance().setProfileImage(ivProfile, profileFileName);
                }
            }

            if (roomType == 3) {
                tvRank.setText("");
                ivProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the map entry at click time rather than reusing the one seen at
                        // bind.
                        MemberInfo info = memberInfoHashMap.get(senderId);

                        Intent intent = new Intent(context, AdvertiserProfileImageViewerActivity.class);
                        intent.putExtra("member_key", info.getMemberKey());
                        intent.putExtra("member_name", info.getMemberName());
                        context.startActivity(intent);
                    }
                });
            } else {
                // Outside room type 3 a database record can override the display name and supply
                // the rank. The profile dialog click is attached only when that record exists.
                final Member member = ChatDBManager.getInstance().getTitleMemberInfo(senderId);

                if (member != null) {
                    tvName.setText(member.getName());
                    tvRank.setText(member.getTitleRankName());

                    ivProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cast requires the hosting context to be a
                            // BaseActionBarChattingActivity; any other context throws
                            // ClassCastException on click.
                            ProfileDialog dialog = new ProfileDialog((BaseActionBarChattingActivity) context, member.getUniqueId());
                            dialog.show();
                        }
                    });
                }
            }
        }
    }

    private void setCreatedAt() {
        // The pattern gives the AM/PM marker, then the 12-hour hour and minutes in the default
        // locale; for example 14:05 becomes "PM 2:05" in English.
        SimpleDateFormat sdf = new SimpleDateFormat("a h:mm");
        // createdAt is boxed to a Long, which DateFormat.format(Object) treats as epoch
        // milliseconds.
        String timeString = sdf.format(createdAt);
        tvDate.setText(timeString);
    }

    /**
     * Exactly one container is visible afterwards. The hidden one's long-press listener is
     * cleared, so a reused view does not keep a menu from an earlier bind.
     */
    private void setImageMode(boolean isImageMode, final long chatId, final String fileExtension) {
        if (isImageMode) {
            llImageContainer.setVisibility(View.VISIBLE);
            llFileContainer.setVisibility(View.GONE);

            ivRecvImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {

                    // Plays a 300 ms bubble animation on the pressed view before the menu opens.
                    v.startAnimation(AnimationUtils.makeBubbleAnimation(context, v, 300L));

                    // Requires the context to be an AppCompatActivity to reach the support
                    // fragment manager.
                    FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();

                    // Recipients are computed at long-press time. The check-recipients entry is
                    // enabled only when at least one is found.
                    final HashMap<Long, MemberInfo> recipientsMemberInfoHashMap = MemberInfoService.getRecipientMemberName(chatId, memberInfoHashMap);
                    BubbleActionDialog dialog = new BubbleActionDialog();
                    // Passes the chat id, a fixed type code and whether the room type counts as
                    // secret.
                    dialog.setChatIdAndType(chatId, 2, ChatUtils.isSecretRoom(roomType));
                    dialog.setEnableCheckRecipients(recipientsMemberInfoHashMap.size() > 0);
                    dialog.setListener(new BubbleActionDialog.OnBubbleActionListener() {
                        @Override
                        public void onMessageShare(long chatId) {
                            shareFile(chatId);
                        }

                        @Override
                        public void onMessageViewInfo(long chatId) {
                            showFileInfo(chatId);
                        }

                        // Copying has no action for file messages.
                        @Override
                        public void onMessageCopy(long chatId) {

                        }

                        @Override
                        public void onMessageSaveSDCard(long chatId) {
                            saveImageIntoSDCard(chatId);
                        }

                        // Download opens the same viewer a tap opens, using the extension captured
                        // when the menu was built.
                        @Override
                        public void onMessageDownload(long chatId) {
                            Intent intent = new Intent(context, FileViewerActivity.class);
                            intent.putExtra("chat_id", chatId);
                            intent.putExtra("file_ext", fileExtension);
                            context.startActivity(intent);
                        }

                        @Override
                        public void onCheckRecipients(long chatId) {
                            DialogManager.showRecipientDialog(context, recipientsMemberInfoHashMap);
                        }
                    });
                    // Shown with an empty tag.
                    dialog.show(fm, "");

                    // Returning true marks the long press as consumed.
                    return true;
                }
            });

            llFileContainer.setOnLongClickListener(null);
        } else {
            llImageContainer.setVisibility(View.GONE);
            llFileContainer.setVisibility(View.VISIBLE);

            // The file card gets the same menu as the image mode, with the same handlers.
            llFileContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {

                    v.startAnimation(AnimationUtils.makeBubbleAnimation(context, v, 300L));

                    FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();

                    final HashMap<Long, MemberInfo> recipientsMemberInfoHashMap = MemberInfoService.getRecipientMemberName(chatId, memberInfoHashMap);
                    BubbleActionDialog dialog = new BubbleActionDialog();
                    dialog.setChatIdAndType(chatId, 2, ChatUtils.isSecretRoom(roomType));
                    dialog.setEnableCheckRecipients(recipientsMemberInfoHashMap.size() > 0);
                    dialog.setListener(new BubbleActionDialog.OnBubbleActionListener() {
                        @Override
                        public void onMessageShare(long chatId) {
                            shareFile(chatId);
                        }

                        @Override
                        public void onMessageViewInfo(long chatId) {
                            showFileInfo(chatId);
                        }

                        @Override
                        public void onMessageCopy(long chatId) {

                        }

                        @Override
                        public void onMessageSaveSDCard(long chatId) {
                            saveImageIntoSDCard(chatId);
                        }

                        @Override
                        public void onMessageDownload(long chatId) {
                            Intent intent = new Intent(context, FileViewerActivity.class);
                            intent.putExtra("chat_id", chatId);
                            intent.putExtra("file_ext", fileExtension);
                            context.startActivity(intent);
                        }

                        @Override
                        public void onCheckRecipients(long chatId) {
                            DialogManager.showRecipientDialog(context, recipientsMemberInfoHashMap);
                        }
                    });
                    dialog.show(fm, "");

                    return true;
                }
            });

            llImageContainer.setOnLongClickListener(null);
        }
    }

    /**
     * The source is the cached download named "<chatId>_CoolchatFile_<reversed extension>" under
     * the cache path. The destination is "<chatId>_CoolchatFile_<original name>" under the file
     * path, e.g. chat 42 with "a.png" gives COOLCHAT_FILE_PATH + "42_CoolchatFile_a.png".
     */
    private void saveImageIntoSDCard(final long chatId) {
        FileMsg fileMsg = ChatUtils.parseToFileMsg(ChatMsgDataHandler.getChatMsg(context, chatId));

        if (fileMsg == null) {
            Log.e("RecvFileHolder", "saveImageIntoSDCard() : fileMsg parse failed");
            return;
        }

        String reversedExtension = CommonUtils.getFileNameReversedExtension(fileMsg.getName());
        String orgFileName = String.format("%d%s%s", chatId, "_CoolchatFile_", reversedExtension);

        StringBuilder sb = new StringBuilder(FileDWorker.COOLCHAT_CACHE_PATH);
        sb.append(orgFileName);

        final File srcFile = new File(sb.toString());
        // If nothing was cached for this chat id, the method returns after logging and shows no
        // message to the user.
        if (!srcFile.exists()) {
            Log.e("RecvFileHolder", "saveImageIntoSDCard() : file not found");
            return;
        }

        sb = new StringBuilder(FileDWorker.COOLCHAT_FILE_PATH);
        sb.append(String.format("%d%s%s", chatId, "_CoolchatFile_", fileMsg.getName()));
        // The original name comes from the message and may contain separators or "..". A
        // destination that resolves outside the file directory is refused.
        if (!isInFilePath(sb.toString())) {
            Log.e("RecvFileHolder", "saveImageIntoSDCard() : invalid file name");
            return;
        }
        final File destFile = new File(sb.toString());

        // The copy runs on a new thread so the UI thread is not blocked. Any failure is only
        // printed, and the broadcast is sent only after the copy returns without throwing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommonUtils.copyFileUsingFileChannels(srcFile, destFile);
                    Intent intent = new Intent("kr.pelvomex.k_messenger.ACTION_TRIGGER_MEDIA_SCAN");

                    // The receiver gets the absolute destination path under the "scan_path" extra.
                    intent.putExtra("scan_path", destFile.getAbsolutePath());
                    // setPackage limits delivery to receivers in this app.
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the same destination path the save action writes to and, once it passes the directory
     * check, offers the share choices. Whether the file exists is not checked here.
     */
    private void shareFile(final long chatId) {
        FileMsg fileMsg = ChatUtils.parseToFileMsg(ChatMsgDataHandler.getChatMsg(context, chatId));

        if (fileMsg == null) {
            Log.e("RecvFileHolder", "shareFile() : fileMsg parse failed");
            return;
        }

        StringBuilder sb = new StringBuilder(FileDWorker.COOLCHAT_FILE_PATH);
        sb.append(String.format("%d%s%s", chatId, "_CoolchatFile_", fileMsg.getName()));
        if (!isInFilePath(sb.toString())) {
            Log.e("RecvFileHolder", "shareFile() : invalid file name");
            return;
        }

        showChooserDialog(sb.toString());
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The base gets a trailing
     * separator so a sibling such as "/files2" is not accepted for "/files". For example,
     * "/data/files/../x" resolves to "/data/x" and is rejected. An IOException counts as outside.
     */
    private static boolean isInFilePath(String path) {
        try {
            String basePath = new File(FileDWorker.COOLCHAT_FILE_PATH).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The first option sends the file to this app's share screen. The second builds a chooser
     * limited to other apps' activities.
     */
    private void showChooserDialog(final String filePath) {
        String items[] = new String[2];
        items[0] = context.getString(R.string.share_to_internal_app);
        items[1] = context.getString(R.string.share_to_external_app);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        String fileExtension = CommonUtils.getFileExtension(filePath);

                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                        String mimeTypeFromExtension = myMime.getMimeTypeFromExtension(fileExtension);
                        intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeTypeFromExtension != null ? mimeTypeFromExtension : "file/*");
                        intent.setClass(context, ShareContentsActivity.class);
                        context.startActivity(intent);
                        break;
                    case 1:
                        Intent firstIntent = new Intent(Intent.ACTION_SEND);
                        MimeTypeMap firstMime = MimeTypeMap.getSingleton();
                        String firstFileExtension = CommonUtils.getFileExtension(filePath);
                        firstIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                        String firstMimeTypeFromExtension = firstMime.getMimeTypeFromExtension(firstFileExtension);
                        firstIntent.setDataAndType(Uri.fromFile(new File(filePath)), firstMimeTypeFromExtension != null ? firstMimeTypeFromExtension : "file/*");
                        // Finds every activity that can handle a send of this file type, including
                        // this app's own.
                        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(firstIntent, 0);

                        // 자기 앱을 제외한 공유 대상 앱 목록
                        List<Intent> targetedShareIntents = new ArrayList<>();
                        if (!list.isEmpty()) {
                            for (ResolveInfo resolveInfo : list) {
                                // Each target gets a fresh intent with its own package set. The
                                // package comparison with this app ignores case.
                                Intent shareIntent = createShareIntent(filePath);

                                if (!resolveInfo.activityInfo.packageName.equalsIgnoreCase(context.getApplicationInfo().packageName)) {
                                    shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                                    targetedShareIntents.add(shareIntent);
                                }
                            }
                        }
                        // If only this app, or nothing, can handle the file, a toast explains that
                        // no app can share it.
                        if (targetedShareIntents.isEmpty()) {
                            Toast.makeText(context, R.string.cannot_share_file_support_app_not_found, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The first target becomes the chooser's main intent, and removing it
                        // keeps it from also appearing among the initial intents.
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getString(R.string.share_via));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                        // Starting the chooser can still fail; the same toast is shown then.
                        try {
                            context.startActivity(chooserIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.cannot_share_file_support_app_not_found, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Builds the same send intent as the internal option but without a class, so setPackage can
     * aim it at one external app.
     */
    private static Intent createShareIntent(String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String fileExtension = CommonUtils.getFileExtension(filePath);

        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        String mimeTypeFromExtension = myMime.getMimeTypeFromExtension(fileExtension);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeTypeFromExtension != null ? mimeTypeFromExtension : "file/*");

        return intent;
    }

    /**
     * Shows four lines in a message dialog: extension, human-readable size, sender name and date,
     * each formatted as "- label : value".
     */
    private void showFileInfo(long chatId) {
        FileMsg fileMsg = ChatUtils.parseToFileMsg(ChatMsgDataHandler.getChatMsg(context, chatId));

        if (fileMsg == null) {
            Log.e("RecvFileHolder", "showFileInfo() : nullpointerException");
            return;
        }

        String formatStr = context.getString(R.string.file_info_format);
        String formatMsg = String.format("- %s : %s", formatStr, CommonUtils.getFileExtension(fileMsg.getName()));

        String sizeStr = context.getString(R.string.file_info_size);
        String sizeMsg = String.format("- %s : %s", sizeStr, CommonUtils.humanReadableByteCount(fileMsg.getLength()));

        String senderStr = context.getString(R.string.file_info_sender);
        String senderMsg = String.format("- %s : %s", senderStr, FileViewerUtils.getSenderNameByChatId(chatId));

        // The date is read from the database for the given chat id rather than from the bound
        // createdAt field, and is formatted as yyyy/MM/dd.
        long createAt = ChatMsgDataHandler.getCreateAt(context, chatId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dateStr = context.getString(R.string.file_info_date);
        String dateMsg = String.format("- %s : %s", dateStr, sdf.format(new Date(createAt)));

        // Like the menus, this requires an AppCompatActivity context for the fragment manager.
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        SimpleMessageDialog.newInstance(formatMsg + "\n" + sizeMsg + "\n" + senderMsg + "\n" + dateMsg).show(fm, "");
    }


}
