/*
 * Shows one chat push message in a popup activity that can appear over the lock screen and turn
 * the screen on. It closes after ten seconds, when the screen goes off, or when either button is
 * tapped. onCreate fills the text from the "message" extra, posts run on mHandler and registers a
 * screen-off receiver that onDestroy unregisters. A repeat launch delivered to onNewIntent swaps
 * in the new text and restarts the timer. The show button hands the current intent's extras to
 * MainActivity and closes the popup.
 */
package kr.pelvomex.k_messenger.ui.widget.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.MainActivity;

public class ChatPushDialog extends Activity {

	@BindView(R.id.tv_chat_push_msg)
	TextView tvMsg;

	Handler mHandler;

	BroadcastReceiver mScreenStateReceiver;
	// 10초 뒤 자동으로 창 닫기
	private static final int AUTO_FINISH_TIME = 10 * 1000;

	Runnable run = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_push_dialog);
		ButterKnife.bind(this);

		// 화면이 휴면 상태에 있어도 강제로 띄움
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		String msg = getIntent().getStringExtra("message");
		tvMsg.setText(msg);
		mHandler = new Handler();
		// The Handler is created here on the main thread's looper, so run calls finish on the UI
		// thread.
		mHandler.postDelayed(run, AUTO_FINISH_TIME);

		// 휴면 상태가 되면(홈버튼 누르거나 전원 버튼 눌러서 화면이 어두워지면) 창 닫기
		mScreenStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
					finish();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenStateReceiver, filter);
	}

	@OnClick(R.id.tv_chat_push_show)
	void onClickShow() {
		startActivity(new Intent(this, MainActivity.class)
				.putExtras(getIntent().getExtras())
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}

	@OnClick(R.id.tv_chat_push_close)
	void onClickClose() {
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The show button passes getIntent()'s extras on, so they must be the newest message's.
		setIntent(intent);
		String msg = intent.getStringExtra("message");
		tvMsg.setText(msg);

		// Removing first keeps only one pending close, so the popup stays ten seconds after the
		// latest message rather than the first.
		mHandler.removeCallbacks(run);
		mHandler.postDelayed(run, AUTO_FINISH_TIME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mScreenStateReceiver);
	}
}
