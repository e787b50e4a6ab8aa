/*
 * Shows a member's profile in a dialog over a chatting activity. It loads the member by key from
 * the local database and fills in the name, rank, role, status message and image. The chat, secret
 * chat, message and favorite actions are enabled only when the member is not the signed-in user.
 * Contact details arrive later: onCreate registers with EventBus and asks the activity's bound
 * chatting service for member info, and the resulting GetMemberInfoEvent feeds onGetMemberInfo,
 * which shows the email and enables calling. The room, favorite and info requests all go through
 * the owning activity's service, so nothing is sent unless that service is bound.
 */
package kr.pelvomex.k_messenger.ui.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.MessageWriteActivity;
import kr.pelvomex.k_messenger.activity.MyInfoActivity;
import kr.pelvomex.k_messenger.activity.ProfileImageViewerActivity;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.event.Chat.GetMemberInfoEvent;
import kr.pelvomex.k_messenger.model.request.Invitee;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfoDetail;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;

public class ProfileDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "ProfileDialog";
    private static final int MAX_NAME_LENGTH = 10;

    private LinearLayout llActionsContainer = null;
    private ImageButton ibMyInfo = null;
    private LinearLayout llNameContainer = null;
    private ImageButton ibClose;
    private CheckBox cbFavorite;
    private ImageView ivProfileImg;
    private TextView tvName;
    private TextView tvRank;
    private TextView tvRole;
    private TextView tvNick;
    private TextView tvEmail;
    private ImageButton ibChat;
    private ImageButton ibCall;
    private ImageButton ibMessage;
    private Member mMember;
    /**
     * Primary key used to load the member in onCreate; -1 until the constructor sets it.
     */
    private long mMemberUniqueKey = -1L;

    /**
     * Null until the member-info event arrives; the call handler reads the cell and office numbers
     * from it.
     */
    private MemberInfoDetail memberInfoDetail;
    private ImageButton ibSecChat;
    /**
     * Owning activity, kept with its concrete type so its bound chatting service can be reached
     * for room, favorite and member-info requests.
     */
    private BaseActionBarChattingActivity mActivity = null;

    /**
     * A member with this key must exist in the local database, because onCreate uses the queried
     * row directly.
     */
    public ProfileDialog(BaseActionBarChattingActivity activity, long mMemberUniqueKey) {
        super(activity, R.style.Theme_Dialog);

        setOwnerActivity(activity);
        this.mMemberUniqueKey = mMemberUniqueKey;

        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_profile);
        // The member is loaded before any view setup because the favorite visibility check,
        // initView and the info request all read mMember.
        mMember = (Member) DatabaseHelper.getInstance().getMemberDao().queryForId(mMemberUniqueKey);

        ibClose = (ImageButton) findViewById(R.id.ib_profile_close);
        ibClose.setOnClickListener(this);

        cbFavorite = (CheckBox) findViewById(R.id.cb_profile_favorite);
        // There is no favorite toggle on one's own profile: the box is hidden and gets no
        // listener.
        if (mMember.getKey() == GlobalSharedPreference.getUserKey(getContext())) {
            cbFavorite.setVisibility(View.GONE);
        } else {
            cbFavorite.setOnClickListener(this);
        }

        initView();

        // Registering before the request is sent ensures the reply event has a subscriber; the
        // isRegistered guard stops onStart from registering the same instance a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        requestGetMemberInfo(mMember.getEnterId(), mMember.getKey());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-registers when the dialog is shown again after onStop; on first show onCreate has
        // already registered, so the guard skips this.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering on stop keeps a hidden dialog from receiving member-info events and stops
        // the bus from holding a reference to it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            dismiss();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        ivProfileImg = (ImageView) findViewById(R.id.iv_profile_image);
        // The image reference comes from an in-memory map keyed by member key; with no entry, the
        // bundled placeholder image is shown.
        String profile = ImageLoaderService.getProfileImageHashMap().get(mMember.getKey());
        if (Strings.isNullOrEmpty(profile)) {
            ivProfileImg.setImageResource(R.drawable.img_profile_company_142);
        } else {
            ImageLoaderService.getInstance().setProfileImage(ivProfileImg, profile);
        }

        llNameContainer = (LinearLayout) findViewById(R.id.ll_profile_name);

        tvName = (TextView) findViewById(R.id.tv_profile_name);
        tvName.setText(mMember.getName());

        tvRank = (TextView) findViewById(R.id.tv_profile_rank);
        if (Strings.isNullOrEmpty(mMember.getRankName())) {
            tvRank.setVisibility(View.GONE);
        } else {
            tvRank.setText(mMember.getRankName());
        }

        tvEmail = (TextView) findViewById(R.id.tv_profile_email);

        tvRole = (TextView) findViewById(R.id.tv_profile_role);
        if (Strings.isNullOrEmpty(mMember.getRoleName())) {
            tvRole.setVisibility(View.GONE);
        } else {
            tvRole.setText(mMember.getRoleName());
        }

        // The separator between rank and role is shown only when both are present.
        TextView tvRankSeparator = (TextView) findViewById(R.id.tv_profile_rank_separator);
        if (!Strings.isNullOrEmpty(mMember.getRankName()) && !Strings.isNullOrEmpty(mMember.getRoleName())) {
            tvRankSeparator.setVisibility(View.VISIBLE);
        }

        // measure(0, 0) passes UNSPECIFIED specs, so each view reports the natural width of its
        // text in pixels.
        tvName.measure(0, 0);
        tvRank.measure(0, 0);
        tvRole.measure(0, 0);
        int width = tvName.getMeasuredWidth() + tvRank.getMeasuredWidth() + tvRole.getMeasuredWidth();
        // When name, rank and role together are wider than 300 px, the name container stacks
        // vertically. If rank plus role alone are still wider than 300 and both exist, they stack
        // too and the separator is hidden. Example: widths 120, 100 and 110 sum to 330, so the
        // name moves above; rank plus role is 210, so those two stay on one line.
        if (width > 300) {
            llNameContainer.setOrientation(LinearLayout.VERTICAL);
            width = tvRank.getMeasuredWidth() + tvRole.getMeasuredWidth();
            if (width > 300 && !Strings.isNullOrEmpty(mMember.getRankName()) && !Strings.isNullOrEmpty(mMember.getRoleName())) {
                LinearLayout llRankContainer = (LinearLayout) findViewById(R.id.ll_profile_rank_container);
                llRankContainer.setOrientation(LinearLayout.VERTICAL);
                tvRankSeparator.setVisibility(View.GONE);
            }
        }

        tvNick = (TextView) findViewById(R.id.tv_profile_nick);
        if (!Strings.isNullOrEmpty(mMember.getStatusMessage())) {
            tvNick.setText(mMember.getStatusMessage());
            tvNick.setVisibility(View.VISIBLE);
        }

        // Action buttons start disabled; below, they are enabled only for other members, and the
        // call button waits for member info.
        ibChat = (ImageButton) findViewById(R.id.ib_profile_chat);
        ibChat.setEnabled(false);

        ibSecChat = (ImageButton) findViewById(R.id.ib_profile_sec_chat);
        ibSecChat.setEnabled(false);

        ibCall = (ImageButton) findViewById(R.id.ib_profile_call);
        ibCall.setEnabled(false);

        ibMessage = (ImageButton) findViewById(R.id.ib_profile_msg);
        ibMessage.setEnabled(false);

        // ibCall gets its listener now but stays disabled until onGetMemberInfo finds a phone
        // number.
        ibCall.setOnClickListener(this);
        ivProfileImg.setOnClickListener(this);

        llActionsContainer = (LinearLayout) findViewById(R.id.ll_dlg_profile_actions_container);
        ibMyInfo = (ImageButton) findViewById(R.id.ib_profile_my_info);
        ibMyInfo.setOnClickListener(this);

        // Secret chat is offered only when the user's preference allows it; on one's own profile
        // the action row is replaced by the my-info button.
        if (mMember.getKey() != GlobalSharedPreference.getUserKey(getContext())) {

            if (GlobalSharedPreference.isSecretChat(getContext())) {
                ibSecChat.setEnabled(true);
                ibSecChat.setOnClickListener(this);
            }

            ibChat.setEnabled(true);
            ibChat.setOnClickListener(this);

            ibMessage.setEnabled(true);
            ibMessage.setOnClickListener(this);
        } else {
            llActionsContainer.setVisibility(View.GONE);
            ibMyInfo.setVisibility(View.VISIBLE);
        }

        // The favorites preference is a JSON array of member keys, e.g. "[12,34]"; for member key
        // 34 the box starts checked. An empty preference or a null parse result leaves the box
        // unchecked.
        String favorites = GlobalSharedPreference.getFavorites(getContext());
        if (!Strings.isNullOrEmpty(favorites)) {
            final Gson gson = new Gson();
            Type listType = new TypeToken<List<Long>>() {
            }.getType();
            List<Long> targetList = gson.fromJson(favorites, listType);
            if (targetList != null) {
                HashSet<Long> favoriteHashSet = new HashSet<>(targetList);
                if (favoriteHashSet.contains(mMember.getKey())) {
                    cbFavorite.setChecked(true);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_profile_close:
                dismiss();
                break;
            case R.id.ib_profile_chat:
                // Requests a room with this member as the only invitee. The chat button passes 1
                // and the secret-chat button below passes 2. If the service isn't bound, the
                // request is only logged, but the dialog still closes.
                ArrayList<Invitee> invitees = new ArrayList<>();
                invitees.add(new Invitee(mMember.getEnterId(), mMember.getKey(), mMember.getName()));
                if (mActivity.isBound()) {
                    mActivity.mChattingService.requestCreateRoom(invitees, 1);
                } else {
                    Log.w(TAG, "onClick() : requestCreateRoom() : NOT BOUND");
                }

                if (isShowing()) {
                    dismiss();
                }
                break;
            case R.id.ib_profile_sec_chat:
                ArrayList<Invitee> secInvitees = new ArrayList<>();
                secInvitees.add(new Invitee(mMember.getEnterId(), mMember.getKey(), mMember.getName()));
                if (mActivity.isBound()) {
                    mActivity.mChattingService.requestCreateRoom(secInvitees, 2);
                } else {
                    Log.w(TAG, "onClick() : requestCreateRoom() : NOT BOUND");
                }

                if (isShowing()) {
                    dismiss();
                }

                break;
            case R.id.ib_profile_call:
                // Cell is added before office, so index 0 is the cell number when one exists and
                // the office number otherwise. The list holds at most two entries, which is why
                // the item handler covers only which 0 and 1.
                List<String> phoneList = new ArrayList<String>();
                if (!Strings.isNullOrEmpty(memberInfoDetail.getCell())) {
                    phoneList.add(memberInfoDetail.getCell());
                }

                if (!Strings.isNullOrEmpty(memberInfoDetail.getOffice())) {
                    phoneList.add(memberInfoDetail.getOffice());
                }

                final String[] arrPhone = phoneList.toArray(new String[phoneList.size()]);

                new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.title_call))
                        .setItems(arrPhone, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // Dashes are stripped before the number goes into a tel:
                                        // URI; ACTION_CALL places the call directly instead of
                                        // opening the dialer.
                                        Intent numberIntent = new Intent(Intent.ACTION_CALL,
                                                Uri.parse("tel:" + arrPhone[0].replace("-", "")));
                                        getContext().startActivity(numberIntent);
                                        break;
                                    case 1:
                                        Intent numberIntent2 = new Intent(Intent.ACTION_CALL,
                                                Uri.parse("tel:" + arrPhone[1].replace("-", "")));
                                        getContext().startActivity(numberIntent2);
                                        break;
                                }
                            }
                        }).create().show();
                break;
            case R.id.ib_profile_msg:
                // The dialog closes first, then the message composer opens with this member's key
                // as the single receiver.
                if (isShowing()) {
                    dismiss();
                }

                Intent intent = new Intent(getContext(), MessageWriteActivity.class);
                intent.putExtra("receivers", new long[] {mMember.getKey()});
                getContext().startActivity(intent);
                break;
            case R.id.cb_profile_favorite:
                // The CheckBox has already toggled when the click is delivered, so isChecked gives
                // the new state: 1 adds the member to favorites and 0 removes them. Without a
                // bound service nothing is sent, while the box keeps its new state.
                boolean favorite = cbFavorite.isChecked();
                if (mActivity.isBound()) {
                    ArrayList<Long> arrayList = new ArrayList<>();
                    arrayList.add(mMember.getKey());
                    mActivity.mChattingService.requestFavorites(favorite ? 1 : 0, arrayList);
                }
                break;
            case R.id.iv_profile_image:
                // Tapping the image opens the full viewer only when the member has a profile image
                // URL.
                if (mMember == null || Strings.isNullOrEmpty(mMember.getProfileImgUrl())) {
                    return;
                }

                Intent profileIntent = new Intent(getContext(), ProfileImageViewerActivity.class);
                profileIntent.putExtra("member_key", mMember.getKey());
                profileIntent.putExtra("member_name", mMember.getName());
                getContext().startActivity(profileIntent);
                break;
            case R.id.ib_profile_my_info:
                dismiss();
                Intent myInfoIntent = new Intent(getContext(), MyInfoActivity.class);
                getContext().startActivity(myInfoIntent);
                break;
        }
    }

    /**
     * Runs on the main thread via the event handler. It stores the detail for the call handler,
     * enables calling when either a cell or an office number exists, and shows the email when one
     * is present.
     */
    public void onGetMemberInfo(MemberInfoDetail info) {
        memberInfoDetail = info;
        if (!Strings.isNullOrEmpty(info.getCell()) || !Strings.isNullOrEmpty(info.getOffice())) {
            ibCall.setEnabled(true);
            ibCall.setOnClickListener(this);
        }

        if (!Strings.isNullOrEmpty(info.getEmail())) {
            tvEmail.setVisibility(View.VISIBLE);
            tvEmail.setText(info.getEmail());
            tvEmail.setOnClickListener(this);
        }
        if (!Strings.isNullOrEmpty(info.getEmail())) {
            tvEmail.setEnabled(true);
            tvEmail.setOnClickListener(this);
        }
    }

    /**
     * Sends only when the activity's chatting service is bound; otherwise no info arrives, so
     * calling stays disabled and the email stays hidden.
     */
    public void requestGetMemberInfo(long enterId, long memberKey) {
        if (mActivity.isBound()) {
            mActivity.mChattingService.requestGetMemberInfo(enterId, memberKey);
        } else {
            Log.e(TAG, "requestGetMemberInfo() : NOT BOUND");
        }
    }

    /**
     * greenrobot EventBus finds this handler by its onEventMainThread name and delivers the event
     * on the main thread, which is what lets onGetMemberInfo update views.
     */
    @Subscribe
    public void onEventMainThread(GetMemberInfoEvent event) {
        onGetMemberInfo(event.getMemberInfo());
    }
}
