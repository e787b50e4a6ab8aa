/*
 * Hosts a menu screen where each item click opens another activity; only the settings screen is
 * started for a result. The fragment registers itself on the default EventBus when its view is
 * created and unregisters when the view is destroyed, so registration follows the view's lifetime.
 * When settings returns OK with the logout extra set, onActivityResult clears the stored login
 * data, opens the login screen and finishes the host activity.
 */
package kr.pelvomex.k_messenger.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.LoginActivity;
import kr.pelvomex.k_messenger.activity.MyInfoActivity;
import kr.pelvomex.k_messenger.activity.PresenceActivity;
import kr.pelvomex.k_messenger.activity.SendFeedbackActivity;
import kr.pelvomex.k_messenger.activity.SettingActivity;
import kr.pelvomex.k_messenger.activity.attach.viewer.FileListActivity;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.event.RefreshEvent;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

public class MoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The guard keeps registration to once per instance, because onCreateView runs again for
        // the same fragment whenever its view is recreated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // With a null root nothing is attached here; the fragment manager adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.fragment_more, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding attaches the listeners for the @OnClick methods below, and it needs the inflated
        // view, so it cannot run before this callback.
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in onCreateView, so the bus keeps no
        // reference to a fragment without a view.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @OnClick(R.id.tv_myinfo)
    public void onClickMyInfo() {
        startActivity(new Intent(getActivity(), MyInfoActivity.class));
    }

    @OnClick(R.id.tv_setting)
    public void onClickSetting() {
        Intent i = new Intent(getActivity(), SettingActivity.class);
        // REQUEST_CODE_SETTING must match the request code checked in onActivityResult.
        startActivityForResult(i, CoolchatIntent.REQUEST_CODE_SETTING);
    }

    @OnClick(R.id.tv_file_list)
    public void onClickFileList() {
        startActivity(new Intent(getActivity(), FileListActivity.class));
    }

    @OnClick(R.id.tv_presence)
    public void onClickPresence() {
        startActivity(new Intent(getActivity(), PresenceActivity.class));
    }

    @OnClick(R.id.tv_send_feedback)
    public void onClickSendFeedback() {
        startActivity(new Intent(getActivity(), SendFeedbackActivity.class));
    }

    @Subscribe
    public void onEventMainThread(RefreshEvent event) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result from the settings screen, started with REQUEST_CODE_SETTING, can log out. The
        // "logout" extra defaults to false, so a result without it leaves the session alone.
        if ((Activity.RESULT_OK == resultCode) && (CoolchatIntent.REQUEST_CODE_SETTING == requestCode)) {
            boolean isLogout = data.getBooleanExtra("logout", false);
            if (isLogout) {

                // Turning off auto_login and blanking user_pw stops the next launch from signing
                // in with the stored password.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("auto_login", false).apply();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("user_pw", "").apply();
                GlobalSharedPreference.destroy();
                Intent loginIntent = new Intent(GlobalApplication.INSTANCE, LoginActivity.class);
                // CLEAR_TOP removes the activities above an existing login screen in the task, and
                // SINGLE_TOP hands that instance the intent instead of creating a new copy.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);
                // Finishing the host activity stops Back from returning to the logged-out menu.
                getActivity().finish();
            }
        }
    }

}
