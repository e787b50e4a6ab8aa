/*
 * Ties an activity's chat session to its lifecycle: it binds the chatting service on create and,
 * on each resume, polls through two handlers until the service is bound, connected to the chat
 * server and authenticated. Once that holds, it calls the subclass hook and each attached
 * BaseChattingFragment. The bind handler checks binding, reconnects when needed and a network is
 * available, then starts the auth handler, which re-checks every 100 ms until authentication
 * succeeds. The service connection callback also starts the auth poll, so a late bind still
 * reaches the hook. Pausing disconnects the chat server and cancels both polls, and destroying
 * unbinds the service.
 */
package kr.pelvomex.k_messenger.activity.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import kr.pelvomex.k_messenger.fragment.BaseChattingFragment;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.NetworkUtil;

public abstract class BaseActionBarChattingActivity extends AppCompatActivity {
	/**
	 * Set from the binder in onServiceConnected and not cleared on disconnect, so check mBound or
	 * isChattingSessionAlive before using it.
	 */
	public ChattingService mChattingService = null;
	protected boolean mBound = false;
	
	/**
	 * True from onCreate until the end of the first onResume, so the first resume always goes
	 * through the bind poll with a short 10 ms delay.
	 */
	private boolean isFirstTime = false;
	
	private static final String TAG = "BaseActionBarActivity";
	/**
	 * Bind poll timing: the first check comes at 10 ms, retries follow at 110, 210, 310 and 410
	 * ms, and the check at 510 ms gives up.
	 */
	private static final long WAIT_INTERVAL = 100;
	private static final int MAX_WAIT_TRY_COUNT = 5;
	/**
	 * Message codes for mAuthSuccessHandler; the bind handler uses code 0.
	 */
	private static final int HANDLER_AUTH = 1000;
	private static final int HANDLER_AUTH_FAIL = 2000;
	
	/*
	 * onResumeWithServiceBinded() is called only after connection and auth success.
	 */
	private static final int MAX_CHECK_AUTH_RETRY_COUNT = 20;
	private int mBindWaitCnt = 0;
	private int mCheckAuthRetryCnt = 0;
	/**
	 * Handles the code-0 bind checks posted by requestBindServiceAsync.
	 */
	private Handler mServiceBindHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (mBound) {
				if(!mChattingService.isConnected()){
					// Without a network nothing is scheduled, so polling stops here until the next
					// resume.
					if(NetworkUtil.isNetworkAvailable(BaseActionBarChattingActivity.this)) {
						ChatUtils.connectChatServer(mChattingService, true);
						sendAuthMessage();
					}
				} else {
					/**
					 * Service is work no need to reconnect the server
					 */
					mChattingService.removeDisconnectMessage();
					sendAuthMessage();
				}
			} else {
				// Not bound yet, so retry until MAX_WAIT_TRY_COUNT is used up; onServiceConnected
				// starts the auth poll itself, so giving up here does not block a bind that
				// completes later.
				if (tryWaitRequestBindServiceAsync()) {
					Log.w(TAG, "onResume() : mServiceBindHandler : NOT BOUND, retry , cnt : " + mBindWaitCnt);
				} else {
					Log.w(TAG, "onResume() : mServiceBindHandler : NOT BOUND");
				}
			}
			// Returning false lets the Handler fall through to its own handleMessage, which does
			// nothing for a plain Handler.
			return false;
		}
	});

	/**
	 * HANDLER_AUTH re-posts itself every 100 ms, with no retry limit, until isAuthSuccess() is
	 * true; HANDLER_AUTH_FAIL only forwards the failure to the fragments.
	 */
	private Handler mAuthSuccessHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case HANDLER_AUTH_FAIL:
					notifyFragmentOnAuthFail();
					break;
				case HANDLER_AUTH:
					if (!mChattingService.isAuthSuccess()) {
					sendAuthMessage();
				} else {
					/**
					 * Success authenticated
					 */
					onResumeWithServiceBinded();
					notifyFragmentsOnResumeWithServiceBinded();
				}
				break;

			}

			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirstTime = true;
		// Binding is asynchronous, so mChattingService is usable only after onServiceConnected
		// sets mBound.
		bindChattingService();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any queued auth check or failure notice so none runs after the activity is gone.
		mAuthSuccessHandler.removeCallbacksAndMessages(null);
		unBindChattingService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (mBound) {
			// The next resume reconnects through the bind poll if the service no longer reports a
			// connected, authenticated session.
			ChatUtils.disconnectChatServer(mChattingService);
		}
		// Also resets the bind retry count, so the next resume gets a full set of retries.
		removeBindMessagesIfExist();
		// The bind poll restarts the auth poll on resume.
		mAuthSuccessHandler.removeMessages(HANDLER_AUTH);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mCheckAuthRetryCnt = 0;
		if(isFirstTime) {
			requestBindServiceAsync(true);
		} else {
			if (isBound()) {
				// The session survived the pause, so notify at once without polling.
				if (mChattingService.isConnected() && mChattingService.isAuthSuccess()) {
					mChattingService.removeDisconnectMessage();
					onResumeWithServiceBinded();
					notifyFragmentsOnResumeWithServiceBinded();
				} else {
					requestBindServiceAsync(false);
				}
			} else {
				requestBindServiceAsync(false);
			}
		}
		isFirstTime = false;
	}
	
	/**
	 * Earlier pending bind checks are not removed here; onPause clears them.
	 */
	private void requestBindServiceAsync(boolean isFirst) {
		Message message = mServiceBindHandler.obtainMessage(0);
		if (isFirst) {
			mServiceBindHandler.sendMessageDelayed(message, 10);
		} else {
			mServiceBindHandler.sendMessageDelayed(message, WAIT_INTERVAL);
		}
	}
	
	private void removeBindMessagesIfExist() {
		mBindWaitCnt = 0;
		mServiceBindHandler.removeMessages(0);
	}

	
	/**
	 * Returns false once MAX_WAIT_TRY_COUNT retries have been scheduled; otherwise it counts one
	 * more and posts another check.
	 */
	private boolean tryWaitRequestBindServiceAsync() {
		if (mBindWaitCnt >= MAX_WAIT_TRY_COUNT) {
			Log.w(TAG, "tryWaitRequestBindServiceAsync() : exceed MAX RETRY COUNT");
			return false;
		}
		
		++mBindWaitCnt;
		requestBindServiceAsync(false);
		
		return true;
	}
	
	
	protected abstract void onResumeWithServiceBinded();
	
	private void notifyFragmentsOnResumeWithServiceBinded() {
		// The null check covers a fragment manager with no fragment list; fragments of other types
		// are skipped.
		if (getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof BaseChattingFragment) {
					Log.d(TAG, "notifyFragmentsOnResumeWithServiceBinded () : call Fragment`s onResumeWithServiceBinded()");
					((BaseChattingFragment) fragment).onResumeWithServiceBinded();
				}
			}
		}
	}

	private void notifyFragmentOnAuthFail() {
		if (getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof BaseChattingFragment) {
					Log.d(TAG, "notifyFragmentsOnResumeWithServiceBinded () : call Fragment`s onAuthFailed");
					((BaseChattingFragment) fragment).onAuthFailed();
				}
			}
		}
	}

	/**
	 * Removing before posting keeps at most one HANDLER_AUTH pending, so calls from the bind
	 * handler, onServiceConnected and the poll itself restart a single 100 ms timer instead of
	 * stacking checks.
	 */
	private void sendAuthMessage() {
		mAuthSuccessHandler.removeMessages(HANDLER_AUTH);
		mAuthSuccessHandler.sendEmptyMessageDelayed(HANDLER_AUTH, 100);
	}

	/**
	 * Replaces any pending auth check with an immediate failure notice to the fragments.
	 */
	private void sendAuthFail() {
		mAuthSuccessHandler.removeMessages(HANDLER_AUTH);
		mAuthSuccessHandler.sendEmptyMessage(HANDLER_AUTH_FAIL);
	}
	
	private void bindChattingService() {
		try {
            Intent service = new Intent(this, ChattingService.class);
            /** In case of creating a service explicitly
             *  Bind by single binding with BIND_AUTO_CREATE
             */
			bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void unBindChattingService() {
		if(mBound) {
			try {
				unbindService(mServiceConnection);
			} catch(Exception e) {
				e.printStackTrace();
			}
			mBound = false;
		}
	}
	
	public boolean isBound() {
		return mBound;
	}
	
	/**
	 * Returns false whenever the service is not bound, so mChattingService is not read before
	 * onServiceConnected.
	 */
	public boolean isChattingSessionAlive() {
		if (!mBound) {
			return false;
		}
		
		return mChattingService.isConnected();
	}
	
	/**
	 *	ServiceConnection
	 */	
	protected ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the activity finished before the bind completed, release the binding at once.
			if(isFinishing()) {
				try {
					unbindService(mServiceConnection);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Get the bound chatting service
				ChattingService.LocalBinder localBinder = (ChattingService.LocalBinder)service;
				mChattingService = localBinder.getService();
				mBound = true;

				// Starts the auth poll directly, which covers a bind that completes after the bind
				// poll gave up.
				sendAuthMessage();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mChattingService keeps its last reference.
            mBound = false;
		}
	};
}
