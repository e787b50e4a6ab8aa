/*
 * Lets the user choose a presence status with three radio buttons: online (1), busy (2) or out of
 * office (3). On creation it checks the button that matches the locally stored presence. Each tap
 * asks the chatting service to set the matching code, but only while the service is bound. A
 * PresenceEvent re-checks the button for the code it carries. All three paths rely on the same 1
 * to 3 codes.
 */
package kr.pelvomex.k_messenger.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.eventbus.Subscribe;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.event.Chat.PresenceEvent;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

/**
 * 프리젠스 설정창
 */
public class PresenceActivity extends BaseActionBarChattingActivity {

  @BindView(R.id.rb_presence_online)
  public RadioButton rbOnline;
  @BindView(R.id.rb_presence_busy)
  public RadioButton rbBusy;
  @BindView(R.id.rb_presence_out_of_office)
  public RadioButton rbOutOfOffice;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_presence);

    // Must run before init, which toggles the radio buttons that this call binds.
    ButterKnife.bind(this);

    init(LocalDataManager.getMyPresence());
  }

  // 1: online, 2: busy, 3: out of office
  private void init(int presence) {
    // A code outside 1 to 3 falls through every case and checks nothing. RadioButton.toggle only
    // checks an unchecked button and never unchecks one.
    switch (presence) {
      case 1:
        rbOnline.toggle();
        break;

      case 2:
        rbBusy.toggle();
        break;

      case 3:
        rbOutOfOffice.toggle();
        break;
    }
  }

  @Override
  protected void onResumeWithServiceBinded() {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // 앱 아이콘을 눌렀을 때(액션바 왼쪽 화살표 눌렀을 시)
      case android.R.id.home:
        // Finishing on the home arrow still passes the item to the superclass afterward.
        finish();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Guava EventBus subscriber. It feeds the event's presence code from getS() into init, so for
   * example an event carrying 2 checks the busy button.
   */
  @Subscribe
  public void onEventMainThread(PresenceEvent event) {
    Log.d("GroupMapFragment", "onEventMainThread (line 980): " + event.toString());
    init(event.getPresence().getS());
  }

  @OnClick(R.id.rb_presence_online)
  public void onClickOnline() {

    // With no bound service, the tap sends no request; the same guard appears in all three click
    // handlers.
    if (isBound()) {
      // The request carries the stored enterprise id and user key along with code 1 for online.
      mChattingService.requestPresence(GlobalSharedPreference.getEnterpriseId(this),
          GlobalSharedPreference.getUserKey(this), 1);
      Log.d("PresenceActivity", "onClickOnline (line 42): ");
    }
  }

  @OnClick(R.id.rb_presence_busy)
  public void onClickBusy() {

    if (isBound()) {
      mChattingService.requestPresence(GlobalSharedPreference.getEnterpriseId(this),
          GlobalSharedPreference.getUserKey(this), 2);
      Log.d("PresenceActivity", "onClickBusy (line 50): ");
    }
  }

  @OnClick(R.id.rb_presence_out_of_office)
  public void onClickOutOfOffice() {

    if (isBound()) {
      mChattingService.requestPresence(GlobalSharedPreference.getEnterpriseId(this),
          GlobalSharedPreference.getUserKey(this), 3);
      Log.d("PresenceActivity", "onClickOutOfOffice (line 58): ");
    }
  }
}
