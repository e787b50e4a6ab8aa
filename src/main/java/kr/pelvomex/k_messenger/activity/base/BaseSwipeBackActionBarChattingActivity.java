/*
 * Ties a swipe-back activity's chat session to its lifecycle: it binds the chatting service on
 * create and, on resume, polls through two handlers until the service is bound, connected to the
 * chat server and authenticated. It then calls the subclass hook and the attached
 * BaseChattingFragment instances. The bind handler reconnects if needed and starts the auth
 * handler, which re-checks every 300 ms. After five failed re-checks the auth handler hands
 * control back to the bind handler, so while the service stays bound the two keep cycling until
 * auth succeeds or the activity pauses.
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
import android.util.Log;

import kr.pelvomex.k_messenger.activity.swipeback.SwipeBackActivity;
import kr.pelvomex.k_messenger.fragment.BaseChattingFragment;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.util.ChatUtils;

public abstract class BaseSwipeBackActionBarChattingActivity extends SwipeBackActivity {
	/**
	 * Set in onServiceConnected and not cleared on disconnect, so check mBound before using it.
	 */
	public ChattingService mChattingService = null;
	protected boolean mBound = false;
	
	private boolean isFirstTime = false;
	
	private static final String TAG = "BaseActionBarActivity";
	/**
	 * Bind poll timing: checks fall at 10, 310, 610, 910 and 1210 ms, and the one at 1510 ms gives
	 * up.
	 */
	private static final long WAIT_INTERVAL = 300;
	private static final int MAX_WAIT_TRY_COUNT = 5;
	/**
	 * The auth poll re-posts five times; the sixth failing check, about 1.8 s after the poll
	 * starts, triggers a reconnect through the bind handler.
	 */
	private static final int MAX_CHECK_AUTH_RETRY_COUNT = 5;
	/*
	 * onResumeWithServiceBinded() is called only after connection and auth success.
	 */
	private int mBindWaitCnt = 0;
	private int mCheckAuthRetryCnt = 0;
	/**
	 * The auth handler ignores msg.what; this code only lets sendAuthMessage and onPause remove
	 * pending checks.
	 */
	private static final int HANDLER_AUTH = 1000;
	private Handler mServiceBindHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (mBound) {
				// Connects whenever the service is not connected, without a network check, then
				// restarts the auth poll.
				if(!mChattingService.isConnected()){
					ChatUtils.connectChatServer(mChattingService, true);
					sendAuthMessage();
				} else {
					mChattingService.removeDisconnectMessage();
					sendAuthMessage();
				}
			} else {
				// Not bound, so schedule another check until MAX_WAIT_TRY_COUNT is used up; if
				// binding completes later, onServiceConnected starts the auth poll itself.
				if (tryWaitRequestBindServiceAsync()) {
					Log.w(TAG, "onResume() : mServiceBindHandler : NOT BOUND, retry , cnt : " + mBindWaitCnt);
				} else {
					Log.w(TAG, "onResume() : mServiceBindHandler : NOT BOUND");
				}
			}
			return false;
		}
	});
	
	private Handler mAuthSuccessHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!mChattingService.isAuthSuccess()) {
				if (mCheckAuthRetryCnt < MAX_CHECK_AUTH_RETRY_COUNT) {
					Log.e(TAG, "handleMessage (line 149): retry check auth | retry count : " + mCheckAuthRetryCnt);
					
					sendAuthMessage();
					// mCheckAuthRetryCnt is reset on success, on giving up and on pause.
					mCheckAuthRetryCnt++;
				} else {
					Log.e(TAG, "mAuthSuccessHandler (line 147): fail to auth. reconnect chat server");
					// Gives up on this round: post an immediate bind check, which reconnects if
					// the server link dropped or else restarts the auth poll.
					mCheckAuthRetryCnt = 0;
					
					Message message = mServiceBindHandler.obtainMessage(0);
					mServiceBindHandler.sendMessage(message);
				}
			}
			else {
				// Resetting here means a later failure starts a fresh round of five re-posts.
				mCheckAuthRetryCnt = 0;
				onResumeWithServiceBinded();
				notifyFragmentsOnResumeWithServiceBinded();
			}
			
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirstTime = true;
		bindChattingService();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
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
		
		// Resets the bind retry count, so the next resume gets a full set of retries.
		removeBindMessagesIfExist();
		mAuthSuccessHandler.removeMessages(HANDLER_AUTH);
		mCheckAuthRetryCnt = 0;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if(isFirstTime) {
			requestBindServiceAsync(true);
		} else {
			if (isBound()) {
				// The session survived the pause, so notify at once with no polling.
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
	 * Posts a code-0 bind check, 10 ms after the first resume and WAIT_INTERVAL otherwise; earlier
	 * pending checks are left in place.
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
	
	/**
	 * Removing first keeps a single pending check, so each call restarts one 300 ms timer; the
	 * retry count is left to the auth handler.
	 */
	private void sendAuthMessage() {
		mAuthSuccessHandler.removeMessages(HANDLER_AUTH);
		mAuthSuccessHandler.sendEmptyMessageDelayed(HANDLER_AUTH, 300);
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
