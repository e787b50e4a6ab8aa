/*
 * Connects SettingActivity's annotated fields and handlers to the views in its layout, and undoes
 * that in unbind. The constructor finds each view by id and assigns it to the activity's field.
 * For views with a handler it keeps the view for unbinding and attaches a listener that forwards
 * to the matching activity method. ButterKnife.bind in SettingActivity creates this class. unbind
 * clears target and throws if called a second time.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value means the bindings were already cleared.
   */
  private SettingActivity target;

  /**
   * These view references are kept only so that unbind can remove their listeners.
   */
  private View updateView;
  private View pushChatView;
  private View pushNoticeView;
  private View soundView;
  private View vibrationView;
  private View previewView;
  private View logoutView;
  private View connectionDeviceView;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // Uses the window's decor view as the root, so any id in the activity's window can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, naming the field in the message, when the id is missing from the
    // layout, and castView throws when the view has another type, so the layout must contain each
    // of these ids with the matching widget.
    target.mTvCurrentVersion = Utils.findRequiredViewAsType(source, R.id.tv_current_version, "field 'mTvCurrentVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_update, "field 'mBtnUpdate' and method 'onClickUpdate'");
    target.mBtnUpdate = Utils.castView(view, R.id.btn_update, "field 'mBtnUpdate'", Button.class);
    updateView = view;
    // The debouncing listener ignores rapid repeated clicks, so one tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickUpdate();
      }
    });
    view = Utils.findRequiredView(source, R.id.tb_alarm_push_chat, "field 'mTbAlarmPushChat' and method 'onSettingChangedPush'");
    target.mTbAlarmPushChat = Utils.castView(view, R.id.tb_alarm_push_chat, "field 'mTbAlarmPushChat'", ToggleButton.class);
    pushChatView = view;
    // The push toggles use click listeners, not checked-change ones, so only user taps reach
    // onSettingChangedPush.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to ToggleButton and throws, naming both methods, if it
        // is another type.
        target.onSettingChangedPush(Utils.castParam(p0, "doClick", 0, "onSettingChangedPush", 0, ToggleButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.tb_alarm_push_notice, "field 'mTbAlarmPushNotice' and method 'onSettingChangedPush'");
    target.mTbAlarmPushNotice = Utils.castView(view, R.id.tb_alarm_push_notice, "field 'mTbAlarmPushNotice'", ToggleButton.class);
    pushNoticeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingChangedPush(Utils.castParam(p0, "doClick", 0, "onSettingChangedPush", 0, ToggleButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.tb_alarm_sound, "field 'mTbAlarmSound' and method 'onSettingChangedAlarm'");
    target.mTbAlarmSound = Utils.castView(view, R.id.tb_alarm_sound, "field 'mTbAlarmSound'", ToggleButton.class);
    soundView = view;
    ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSettingChangedAlarm(Utils.castParam(p0, "onCheckedChanged", 0, "onSettingChangedAlarm", 0, ToggleButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.tb_alarm_vibration, "field 'mTbAlarmVibration' and method 'onSettingChangedAlarm'");
    target.mTbAlarmVibration = Utils.castView(view, R.id.tb_alarm_vibration, "field 'mTbAlarmVibration'", ToggleButton.class);
    vibrationView = view;
    ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSettingChangedAlarm(Utils.castParam(p0, "onCheckedChanged", 0, "onSettingChangedAlarm", 0, ToggleButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.tb_alarm_preview, "field 'mTbAlarmPreview' and method 'onSettingChangedPush'");
    target.mTbAlarmPreview = Utils.castView(view, R.id.tb_alarm_preview, "field 'mTbAlarmPreview'", ToggleButton.class);
    previewView = view;
    // Preview shares onSettingChangedPush, so changing it sends the chat and notice values again
    // as well.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingChangedPush(Utils.castParam(p0, "doClick", 0, "onSettingChangedPush", 0, ToggleButton.class));
      }
    });
    // The version title is only bound as a field and gets no listener.
    target.mTvVersionTitle = Utils.findRequiredViewAsType(source, R.id.tv_version_title, "field 'mTvVersionTitle'", TextView.class);
    // Logout and the device row have no field; their views are kept only for unbinding.
    view = Utils.findRequiredView(source, R.id.btn_logout, "method 'onClickLogout'");
    logoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLogout();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_connection_device, "method 'onClickConnectionDevice'");
    connectionDeviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickConnectionDevice();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the activity's fields so the views are no longer reachable through it after unbinding.
    target.mTvCurrentVersion = null;
    target.mBtnUpdate = null;
    target.mTbAlarmPushChat = null;
    target.mTbAlarmPushNotice = null;
    target.mTbAlarmSound = null;
    target.mTbAlarmVibration = null;
    target.mTbAlarmPreview = null;
    target.mTvVersionTitle = null;

    // Removing each listener drops the anonymous listener, which holds the activity through
    // target.
    updateView.setOnClickListener(null);
    updateView = null;
    pushChatView.setOnClickListener(null);
    pushChatView = null;
    pushNoticeView.setOnClickListener(null);
    pushNoticeView = null;
    ((CompoundButton)soundView).setOnCheckedChangeListener(null);
    soundView = null;
    ((CompoundButton)vibrationView).setOnCheckedChangeListener(null);
    vibrationView = null;
    previewView.setOnClickListener(null);
    previewView = null;
    logoutView.setOnClickListener(null);
    logoutView = null;
    connectionDeviceView.setOnClickListener(null);
    connectionDeviceView = null;
  }
}
