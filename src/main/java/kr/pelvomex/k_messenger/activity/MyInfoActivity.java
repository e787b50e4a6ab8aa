/*
 * Shows and edits the logged-in user's profile: photo, ID, name, status message, office and mobile
 * numbers, e-mail, password, and one department/rank/role row for each of the user's Member rows.
 * initViews reads those rows from the local database once, sorts them, keeps the first as `my` and
 * fills the views. Contact details arrive later from the chatting service. Each edit opens
 * EditInfoActivity, and its result becomes a request to the bound service. Replies come back as
 * EventBus events that the onEventMainThread overloads forward to the MyInfoEvents callbacks. A
 * new photo comes from the gallery or camera, passes through ProfileImageConfirmActivity and is
 * then downloaded through ImageLoaderService.
 */
package kr.pelvomex.k_messenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.UpdateBuilder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Group;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.event.Chat.ChatAuthSuccessEvent;
import kr.pelvomex.k_messenger.event.Chat.GetMemberInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.NickNameChangeEvent;
import kr.pelvomex.k_messenger.event.Chat.RefreshProfileImage;
import kr.pelvomex.k_messenger.event.Chat.SetMemberInfoEvent;
import kr.pelvomex.k_messenger.event.Chat.UsrNameChangeEvent;
import kr.pelvomex.k_messenger.event.ErrorEvent;
import kr.pelvomex.k_messenger.event.MyInfoEvents;
import kr.pelvomex.k_messenger.event.RefreshEvent;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfoDetail;
import kr.pelvomex.k_messenger.model.response.Chat.NickNameChange;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends BaseActionBarChattingActivity implements MyInfoEvents {
    private static final String TAG = "MyInfoActivity";
    /**
     * The user's main Member row, chosen in initViews. It stays null if loading failed, and
     * onResumeWithServiceBinded then skips its request.
     */
    private Member my;
    @BindView(R.id.iv_myinfo_profile_img) ImageView ivProfile;
    @BindView(R.id.tv_status_msg) TextView tvStatusMsg;
    @BindView(R.id.tv_myinfo_id) TextView tvId;
    @BindView(R.id.tv_myinfo_name) TextView tvName;
    @BindView(R.id.tv_myinfo_tel) TextView tvTel;
    @BindView(R.id.tv_myinfo_mobile) TextView tvMobile;
    @BindView(R.id.tv_myinfo_email) TextView tvEmail;
    @BindView(R.id.ll_myinfo_general_info_container) LinearLayout llMyinfoGeneralInfoContainer;
    @BindView(R.id.ll_myinfo_account_container) LinearLayout llMyinfoAccountContainer;
    /**
     * Values last sent with requestSetMemberInfo, kept so onSetMemberInfo can show exactly what
     * the server confirmed.
     */
    private MemberInfoDetail detail;
    /**
     * Plain new password, kept until the server confirms the change; updateInfo then stores it
     * locally. The server itself receives only the digest.
     */
    private String password;


    /**
     * Content URI the camera writes to. It is kept because the capture result is read from this
     * field rather than from the returned Intent; deleteTempFileIfExists sets it back to null.
     */
    private Uri tempUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes at once instead of rebuilding, so state such as tempUri or a
        // pending edit is never restored.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_my_info);
        ButterKnife.bind(this);
        initViews();

        getSupportActionBar().setTitle(getString(R.string.my_info));

        // Greenrobot EventBus delivers events to the onEventMainThread methods on the main thread;
        // registration is undone in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs once the chatting service is bound and asks it for fresh contact details; the answer
     * arrives as GetMemberInfoEvent.
     */
    @Override protected void onResumeWithServiceBinded() {
        if (my != null) {
            requestGetMemberInfo(my.getEnterId(), my.getKey());
        }
    }

    @Override protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        List<Member> list = null;
        try {
            // One Member row exists for each group the user key belongs to. An empty result makes
            // list.get(0) throw, which is caught below and closes the screen.
            list = DatabaseHelper.getInstance().getMemberDao().queryBuilder().where().eq("key", GlobalSharedPreference.getUserKey(this)).query();
            // Higher isDefault first; otherwise sort by group depth and position
            Collections.sort(list, new Comparator<Member>() {
                // Both rows non-default: the shallower group depth wins, then the lower position.
                // Example: depth 1, position 5 sorts before depth 2, position 1. Otherwise the
                // higher isDefault comes first, so isDefault 1 beats 0. Each comparison reads both
                // groups from the database, and a missing group throws NullPointerException,
                // caught below.
                @Override public int compare(Member member, Member t1) {
                    Group group = DatabaseHelper.getInstance().getGroupDao().queryForId(member.getGroupId());
                    Group t1Group = DatabaseHelper.getInstance().getGroupDao().queryForId(t1.getGroupId());

                    if (member.getIsDefault() == 0 && t1.getIsDefault() == 0) {
                        if (group.depth == t1Group.depth) {
                            return group.getPosition() < t1Group.getPosition() ? -1 : group.getPosition() > t1Group.getPosition() ? 1 : 0;
                        } else {
                            return group.depth < t1Group.depth ? -1 : group.depth > t1Group.depth ? 1 : 0;
                        }
                    } else {
                        return member.getIsDefault() > t1.getIsDefault() ? -1 : member.getIsDefault() < t1.getIsDefault() ? 1 : 0;
                    }
                }
            });
            my = list.get(0);
        } catch (SQLException | NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(TAG, "initViews (line 149): memberInfo error");
            finish();
            return;
        }

        // A cached profile URL for this key shows the downloaded image; otherwise the bundled
        // placeholder is shown.
        String url = ImageLoaderService.getProfileImageHashMap().get(my.getKey());
        if (Strings.isNullOrEmpty(url)) {
            if (my.isGender()) {
                ivProfile.setImageResource(R.drawable.img_profile_company_182);
            } else {
                ivProfile.setImageResource(R.drawable.img_profile_company_182);
            }
        } else {
            ImageLoaderService.getInstance().setProfileImage(ivProfile, url);
        }

        String statusMsg = my.getStatusMessage();
        tvId.setText(my.getUserId());
        tvName.setText(my.getName());

        // Adds one inflated department/rank/role row per membership in sorted order, with "-" for
        // any empty value.
        for (int i = 0; i < list.size(); i++) {
            Member logMember = list.get(i);
            Group group = DatabaseHelper.getInstance().getGroupDao().queryForId(logMember.getGroupId());

            RelativeLayout rlGeneralInfo = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_myinfo_general_info, null);
            TextView tvDepartment = (TextView) rlGeneralInfo.findViewById(R.id.tv_myinfo_department);
            tvDepartment.setText(Strings.isNullOrEmpty(group.getName()) ? "-" : group.getName());
            TextView tvRank = (TextView) rlGeneralInfo.findViewById(R.id.tv_myinfo_rank);
            tvRank.setText(Strings.isNullOrEmpty(logMember.getRankName()) ? "-" : logMember.getRankName());
            TextView tvRole = (TextView) rlGeneralInfo.findViewById(R.id.tv_myinfo_role);
            tvRole.setText(Strings.isNullOrEmpty(logMember.getRoleName()) ? "-" : logMember.getRoleName());
            llMyinfoGeneralInfoContainer.addView(rlGeneralInfo);
        }
        tvStatusMsg.setText(statusMsg);
        // The account section is hidden entirely for third-party logins.
        if(LocalDataManager.isThirdParty()) {
            llMyinfoAccountContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Reacts only when the confirmed key is the logged-in user's own, then shows the values saved
     * in `detail` and stores any pending password.
     */
    @Override public void onSetMemberInfo(long memberKey) {
        if (GlobalSharedPreference.getUserKey(this) == memberKey) {
            updateInfo(detail);
            Toast.makeText(this, R.string.info_edit_success, Toast.LENGTH_SHORT).show();
        }

    }

    @Override public void onGetMemberInfo(MemberInfoDetail mi) {
        Log.d(TAG, "onGetMemberInfo (line 248): memberInfoDetail =" + mi.toString());
        updateInfo(mi);
    }

    @Override public void onErrorEvent(ErrorEvent event) {
        Toast.makeText(this, R.string.info_edit_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies only office, mobile and e-mail into the views. The status message and name are
     * updated through their own events.
     */
    private void updateInfo(MemberInfoDetail detail) {
        tvTel.setText(detail.getOffice());
        tvMobile.setText(detail.getCell());
        tvEmail.setText(detail.getEmail());
        // Runs only after an accepted password change, because `password` is set only in the
        // password edit branch. The value goes both to the default SharedPreferences key "user_pw"
        // and to GlobalSharedPreference.
        if (!Strings.isNullOrEmpty(password)) {
            // Update SharedPreferences, GlobalSharedPreference password
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("user_pw", password).apply();
            GlobalSharedPreference.setPassword(this, password);
        }
    }

    /**
     * All five editable rows share this handler. It tells EditInfoActivity which field is being
     * edited and passes the current text. For the password row the previous value is sent empty.
     */
    @OnClick({R.id.rl_change_status_msg, R.id.rl_tel, R.id.rl_mobile, R.id.rl_email, R.id.rl_password})
    public void onClickChangeStatusMsg(View view) {
        String type = "";
        String prev = "";
        switch (view.getId()) {
            case R.id.rl_change_status_msg: {
                type = "status";
                prev = tvStatusMsg.getText().toString();
            }
            break;
            case R.id.rl_tel: {
                type = "tel";
                prev = tvTel.getText().toString();
            }
            break;
            case R.id.rl_mobile: {
                type = "mobile";
                prev = tvMobile.getText().toString();
            }
            break;
            case R.id.rl_email: {
                type = "email";
                prev = tvEmail.getText().toString();
            }
            break;
            case R.id.rl_password: {
                type = "password";
            }
            break;
            default:
                break;
        }
        startActivityForResult(new Intent(this, EditInfoActivity.class).putExtra("type", type)
                .putExtra("prev", prev), CoolchatIntent.REQUEST_CODE_EDIT_MY_INFO);
    }

    /**
     * Writes the new text to the statusMessage column for any member key, then updates the view
     * and shows a toast only when the key is the local user's. A database failure is printed but
     * does not stop the view update.
     */
    @Override
    public void onNickNameChanged(long memberKey, String nickName) {
        try {
            // Update target Member's status message
            UpdateBuilder<Member, Long> builder = DatabaseHelper.getInstance().getMemberDao().updateBuilder();
            builder.where().eq("key", memberKey);
            builder.updateColumnValue("statusMessage", nickName);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Update view if it's me
        Member localMyInfo = DatabaseHelper.getInstance().getMyInfo();
        if (localMyInfo != null && localMyInfo.getKey() == memberKey) {
            tvStatusMsg.setText(nickName);
            Toast.makeText(this, R.string.info_edit_success, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling an edit or a gallery or camera pick does nothing. Only a cancelled
        // confirmation cleans up capture files.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CoolchatDef.REQUEST_CODE_PICK_IMAGE: {
                    // Image picked from gallery
                    onImagePicked(data.getData());
                }
                break;
                case CoolchatDef.REQUEST_CODE_CAPTURE_IMAGE: {
                    // Image captured by camera
                    onImagePicked(tempUri);
                }
                break;
                case CoolchatDef.REQUEST_CODE_CONFIRM_IMAGE: {
                    // Profile image confirmed
                    deleteTempFileIfExists();
                    // The confirm screen returns JSON with host, path and fileName. These are
                    // passed to downloadImage under the user's own key, and a malformed result is
                    // printed and ignored.
                    String jsonStr = data.getStringExtra("result");
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String host = jsonObject.getString("host");
                        String path = jsonObject.getString("path");
                        String fileName = jsonObject.getString("fileName");

                        ImageLoaderService.getInstance().downloadImage(GlobalSharedPreference.getUserKey(this),
                                host, path, fileName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case CoolchatIntent.REQUEST_CODE_EDIT_MY_INFO: {
                    String type = data.getStringExtra("type");
                    String after = data.getStringExtra("after");
                    // Starts from the values currently shown, so only the edited field changes in
                    // the request. Example: editing mobile keeps the displayed office and e-mail.
                    detail = new MemberInfoDetail(my.getKey(), my.getName(), "", tvMobile.getText().toString(), tvTel.getText().toString(), tvEmail.getText().toString());

                    switch (type) {
                        case "status":
                            // The status message goes through the nickname request; its reply,
                            // NickNameChangeEvent, is handled by onNickNameChanged.
                            requestNickNameChange(after);
                            break;
                        case "tel":
                            detail.setOffice(after);
                            requestSetMemberInfo(detail);
                            break;
                        case "mobile":
                            detail.setCell(after);
                            requestSetMemberInfo(detail);
                            break;
                        case "email":
                            detail.setEmail(after);
                            requestSetMemberInfo(detail);
                            break;
                        case "password":
                            // The server receives the new password digested with the user's
                            // configured encryption type, while the plain text waits in `password`
                            // for confirmation.
                            String changePass = CommonUtils.getDigestString(GlobalSharedPreference.getEncryptType(this) , after);
                            password = after;
                            detail.setChangepass(changePass);
                            requestSetMemberInfo(detail);
                            break;
                    }
                }
                break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case CoolchatDef.REQUEST_CODE_CONFIRM_IMAGE: {
                    deleteTempFileIfExists();
                    break;
                }
            }
        }
    }

    @OnClick(R.id.choose_my_picture)
    public void onImageChooserClick() {
        showPictureChooserDialog();
    }

    /**
     * The fuller item list is used only when a profile URL is cached for this user. Position 0
     * opens a gallery chooser, 1 the camera, and 2 deletes the current profile image.
     */
    private void showPictureChooserDialog() {
        boolean isExists;

        if (Strings.isNullOrEmpty(ImageLoaderService.getProfileImageHashMap().get(my.getKey()))) {
            isExists = false;
        } else {
            isExists = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] items = isExists ? getResources().getStringArray(R.array.dlg_items_picture_chooser) :
                getResources().getStringArray(R.array.dlg_items_picture_chooser_basic);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int position) {
                switch (position) {
                    case 0: {
                        Intent chooseImageIntent = new Intent();
                        chooseImageIntent.setType("image/*");
                        chooseImageIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(chooseImageIntent, items[0]), CoolchatDef.REQUEST_CODE_PICK_IMAGE);
                    }
                    break;
                    case 1: {
                        try {
                            requestCaptureImage();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case 2: {
                        ImageLoaderService.getInstance().deleteProfileImage();
                    }
                    break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Prepares a file under cache/capture_img, exposes it through the app's FileProvider authority
     * (package name plus ".fileprovider") and asks the camera app to write the photo there with
     * read/write URI grants.
     */
    private void requestCaptureImage() throws IOException {
        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File captureDir = new File(getApplicationContext().getCacheDir(), "capture_img");
        if (!captureDir.exists()) {
            captureDir.mkdir();
        }
        File capturedImgFile = new File(captureDir, "" + System.currentTimeMillis());
        File.createTempFile(capturedImgFile.getName(), "_capture", captureDir);

        tempUri = FileProvider.getUriForFile(getApplicationContext(),
                getApplicationContext().getPackageName() + ".fileprovider", capturedImgFile);

        captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
        captureImageIntent.putExtra("scale", true);
        captureImageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(captureImageIntent, CoolchatDef.REQUEST_CODE_CAPTURE_IMAGE);
    }

    /**
     * Grants URI access to the app's package and forwards the image URI to
     * ProfileImageConfirmActivity. Its result comes back as REQUEST_CODE_CONFIRM_IMAGE.
     */
    private void onImagePicked(final Uri data) {
        Log.i("Debug", "onImagePicked() : " + data);
        getApplicationContext().grantUriPermission("kr.pelvomex.k_messenger", data,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent intent = new Intent(MyInfoActivity.this, ProfileImageConfirmActivity.class);
        intent.putExtra("type", CoolchatDef.TYPE_TAKE_PIC_PROFILE);
        intent.setData(data);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, CoolchatDef.REQUEST_CODE_CONFIRM_IMAGE);
    }

    /**
     * Empties the whole capture_img directory, not just the last capture. If the directory is
     * missing, listFiles returns null and the exception is caught. tempUri is cleared in every
     * case.
     */
    private void deleteTempFileIfExists() {
        try {
            File dir = new File(getApplicationContext().getCacheDir(), "capture_img");
            File[] files = dir.listFiles();
            for (File file : files) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tempUri = null;
    }

    /**
     * Uses the stored user key rather than `my`, showing the cached URL if any and the placeholder
     * otherwise.
     */
    private void refreshProfileImage() {
        long usrKey = GlobalSharedPreference.getUserKey(this);
        String url = ImageLoaderService.getProfileImageHashMap().get(usrKey);
        if (!Strings.isNullOrEmpty(url)) {
            ImageLoaderService.getInstance().setProfileImage(ivProfile, url);
        } else {
            ivProfile.setImageResource(R.drawable.img_profile_company_182);
        }
    }

    @Subscribe public void onEventMainThread(RefreshEvent event) {
        refreshProfileImage();
    }

    @Subscribe public void onEventMainThread(UsrNameChangeEvent event) {
        String usrName = event.getUsrName();
        tvName.setText(usrName);
        Log.d(TAG, "onEventMainThread (line 524): User name is changed: " + usrName);
    }

    /**
     * Ignored: the screen needs nothing when authentication succeeds.
     */
    public void onEventMainThread(ChatAuthSuccessEvent event) {
        // Do nothing
    }

    /**
     * Each request* method sends only while the chatting service is bound. Otherwise the request
     * is logged and dropped with no retry, so no reply event follows.
     */
    public void requestNickNameChange(String nickName){
        if (isBound()) {
            mChattingService.requestNickNameChange(nickName);
        } else {
            Log.w(TAG, "requestNickNameChange() : NOT BOUND");
        }
    }

    @Subscribe
    public void onEventMainThread(NickNameChangeEvent event) {
        NickNameChange nickNameChange = event.getNickNameChange();
        onNickNameChanged(nickNameChange.getKey(), nickNameChange.getNickName());
    }


    public void requestGetMemberInfo(long enterId, long userKey){
        if (isBound()) {
            mChattingService.requestGetMemberInfo(enterId, userKey);
        } else {
            Log.w(TAG, "requestGetMemberInfo() : NOT BOUND");
        }
    }
    @Subscribe
    public void onEventMainThread(GetMemberInfoEvent event) {
        onGetMemberInfo(event.getMemberInfo());
    }


    public void requestSetMemberInfo(MemberInfoDetail detail){
        if (isBound()) {
            mChattingService.requestSetMemberInfo(detail);
        } else {
            Log.w(TAG, "requestSetMemberInfo() : NOT BOUND");
        }
    }

    @Subscribe
    public void onEventMainThread(SetMemberInfoEvent event) {
        onSetMemberInfo(event.getMemberKey());
    }

    @Subscribe
    public void onEventMainThread(ErrorEvent event) {
        onErrorEvent(event);
    }

    @Subscribe
    public void onEventMainThread(RefreshProfileImage event){
        refreshProfileImage();
    }
}
