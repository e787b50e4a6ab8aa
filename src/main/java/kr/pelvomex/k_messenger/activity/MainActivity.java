package kr.pelvomex.k_messenger.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.LinearTabPageIndicator;

import java.util.Calendar;
import java.util.Date;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.data.GroupMapHolder;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.MessageDataHandler;
import kr.pelvomex.k_messenger.fragment.Backable;
import kr.pelvomex.k_messenger.fragment.ChatListFragment;
import kr.pelvomex.k_messenger.fragment.CustomWebViewFragment;
import kr.pelvomex.k_messenger.fragment.GroupMapFragment;
import kr.pelvomex.k_messenger.fragment.MessageListFragment;
import kr.pelvomex.k_messenger.fragment.MoreFragment;
import kr.pelvomex.k_messenger.receivers.ScreenOnOffReceiver;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatHttpClientUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActionBarChattingActivity
{
	public static final int TAB_INDEX_GROUP = 0;
	public static final int TAB_INDEX_MESSAGE = 1;
	public static final int TAB_INDEX_CHAT = 2;
	public static final int TAB_INDEX_NOTICE = 3;
	public static final int TAB_INDEX_MORE = 4;

	private static final String TAG = MainActivity.class.getSimpleName();

	CustomViewPager mViewPager;
	LinearTabPageIndicator tabPageIndicator;

	BroadcastReceiver mScreenOnOffReceiver;

	private CustomWebViewFragment customWebviewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		long startTime = System.currentTimeMillis();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Without a loaded group map or a saved password, control goes back to the launch activity
		// with this intent's extras, and this activity closes. The return is required because
		// everything below needs the layout.
		if (GroupMapHolder.isNull() || Strings.isNullOrEmpty(pref.getString("user_pw", "")) == true)
		{
			Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
			// CLEAR_TOP with SINGLE_TOP reuses an existing launch activity in the task instead of
			// stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (getIntent().getExtras() != null)
			{
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		Log.v(TAG, "onCreate() : setContentView() finished, duration : " + (System.currentTimeMillis() - startTime));

		// The notice check runs on the thread pool so it does not queue behind other AsyncTasks on
		// the serial executor.
		new CheckServerNoticeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		mScreenOnOffReceiver = new ScreenOnOffReceiver();
		registerReceiver(mScreenOnOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		// ViewPager 생성 및 설정
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		// A limit of 5 with five tabs keeps every tab fragment alive, so switching tabs never
		// recreates them.
		mViewPager.setOffscreenPageLimit(5);

		MainTabAdapter adapter = new MainTabAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);

		// Tab Indicator 생성 및 설정
		tabPageIndicator = (LinearTabPageIndicator) findViewById(R.id.indicator);
		tabPageIndicator.setViewPager(mViewPager);
		tabPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// The message tab's title depends on the current message list type, not on its tab
				// position.
				if (position == TAB_INDEX_MESSAGE)
				{
					getSupportActionBar().setTitle(
							getResources().getStringArray(R.array.msg_list_title_array)[MessageListFragment.MSG_LIST_CUR_TYPE]);
				}
				else
				{
					getSupportActionBar().setTitle(getResources().getStringArray(R.array.title_array)[position]);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});

		// 최초 기본 탭 설정.(0)
		if (savedInstanceState == null)
		{
			// On recreation the title is left as the system restored it.
			getSupportActionBar().setTitle(getResources().getStringArray(R.array.title_array)[TAB_INDEX_GROUP]);
		}

		initActionBar();
	}

	/**
	 * Shows the server notice at most once per day, and only when its key is not below the last
	 * stored key.
	 */
	class CheckServerNoticeAsyncTask extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			// A null result here also ends up in the "result == false" log branch.
			if (GlobalSharedPreference.getExistServerNotice(MainActivity.this) == true)
			{
				String language = getResources().getConfiguration().locale.getLanguage();
				return ChatHttpClientUtils.getServerNotice(MainActivity.this, GlobalSharedPreference.getEnterpriseCode(MainActivity.this),
						language);
			}
			else
			{
				return null;
			}

		}

		@Override
		protected void onPostExecute(JSONObject jobResult)
		{
			try
			{
				if (jobResult != null && jobResult.getString("result").equals("true"))
				{
					String savedCheckedDate;
					Calendar curDate = Calendar.getInstance();
					Calendar checkedDate = Calendar.getInstance();

					// On first use this seeds key 0 and date 0 (the epoch), so any notice key of 0
					// or more passes the key test.
					if (Strings.isNullOrEmpty((savedCheckedDate = GlobalSharedPreference.getServerNoticeCheckedDate(MainActivity.this))) == true)
					{
						JSONObject joSaveDate = new JSONObject();
						joSaveDate.put("key", 0);
						joSaveDate.put("date", 0);
						GlobalSharedPreference.setServerNoticeCheckedDate(MainActivity.this, joSaveDate.toString());

						savedCheckedDate = joSaveDate.toString();
					}

					JSONObject joPrefData = new JSONObject(savedCheckedDate);
					// The stored date is in epoch milliseconds.
					checkedDate.setTime(new Date(joPrefData.getLong("date")));

					Log.d(TAG, "checkServerNotice (line 385): 현재날짜 : " + curDate.get(Calendar.DATE) + " 서버공지 확인 날짜 : " + checkedDate.get(Calendar.DATE));
					JSONObject joData = jobResult.getJSONObject("data");

					String title = joData.getString("title");
					String content = joData.getString("content");
					long curNoticeKey = joData.getLong("key");

					// 키값이 이전값 이상이고 && 확인한 날짜와 오늘 날짜가 다를 때 공지보여주기
					if (curNoticeKey >= joPrefData.getLong("key") && (curDate.get(Calendar.YEAR) != checkedDate.get(Calendar.YEAR) || curDate.get(Calendar.DAY_OF_YEAR) != checkedDate.get(Calendar.DAY_OF_YEAR)))
					{
						DialogManager.showServerNoticeDialog(getSupportFragmentManager(), curNoticeKey, title, content);
					}
					else
					{
						return;
					}
				}
				else
				{
					Log.e(TAG, "checkServerNotice (line 408): result == false");
					return;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	class MainTabAdapter extends FragmentPagerAdapter implements IconPagerAdapter
	{
		public MainTabAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			switch (position)
			{
				case TAB_INDEX_GROUP:
					return new GroupMapFragment();
				case TAB_INDEX_CHAT:
					return new ChatListFragment();
				case TAB_INDEX_MESSAGE:
					return new MessageListFragment();
				case TAB_INDEX_NOTICE:
					// The fragment is kept in a field so refreshEnterNoti can reload its web view.
					if (customWebviewFragment == null)
					{
						customWebviewFragment = CustomWebViewFragment.newInstance(
								GlobalSharedPreference.getWebServerUrl(MainActivity.this) + "/manage/notice/mobileList", CoolchatIntent.WEBVIEW_TYPE_NOTICE);
					}
					return customWebviewFragment;
				case TAB_INDEX_MORE:
					return new MoreFragment();
				default:
					Fragment fragment = PlaceholderFragment.newInstance(position + 1);
					return fragment;
			}
		}

		@Override
		public int getIconResId(int index)
		{
			switch (index)
			{
				case TAB_INDEX_GROUP:
					return R.drawable.btn_m_group;
				case TAB_INDEX_MESSAGE:
					// Icons are re-read on every notifyDataSetChanged, so unread counts are
					// queried each time refreshViewpager runs.
					if (MessageDataHandler.getUnreadCount(MainActivity.this) > 0)
					{
						return R.drawable.btn_m_messege_new;
					}
					else
					{
						return R.drawable.btn_m_message;
					}
				case TAB_INDEX_CHAT:
					if (ChatRoomDataHandler.getAllRoomUnreadCount(MainActivity.this) > 0)
					{
						return R.drawable.btn_m_chat_new;
					}
					else
					{
						return R.drawable.btn_m_chat;
					}
				case TAB_INDEX_NOTICE:
					if (GlobalSharedPreference.getNotiCount(MainActivity.this) > 0)
					{
						return R.drawable.btn_m_notice_new;
					}
					else
					{
						return R.drawable.btn_m_notice;
					}
				case TAB_INDEX_MORE:
					return R.drawable.btn_m_more;
			}
			// Zero means no icon for an index outside the five tabs.
			return 0;
		}

		@Override
		public int getCount()
		{
			// This must equal the number of TAB_INDEX constants and the length of title_array.
			return 5;
		}
	}

	private void refreshEnterNoti()
	{
		// Resuming the activity counts as seeing the notices, so the notice tab loses its "new"
		// icon.
		GlobalSharedPreference.setNotiCount(this, 0);
		refreshViewpager();

		if (customWebviewFragment != null)
		{
			customWebviewFragment.refreshWebview();
		}
	}

	private void initActionBar()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	public void setMainActivityTitle(String title)
	{
		getSupportActionBar().setTitle(title);
	}

	@Deprecated
	private void adjustTitleToCenter(TextView textview)
	{
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		int width = displayMetrics.widthPixels;
		float density = displayMetrics.density;
		int margin = (int) (8 * density);

		// measureText method
		TextPaint paint = new TextPaint();
		paint.setTextSize(textview.getTextSize());
		float textWidth = paint.measureText(textview.getText().toString());
		// Example: width 1080, density 3 gives a margin of 24. A text width of 200 gives 540 - 100
		// - 24 = 416.
		int leftMargin = (width / 2 - ((int) (textWidth / 2)) - (margin));

		Log.i("Debug", "leftMargin : " + leftMargin);
		textview.setPadding(leftMargin, 0, 0, 0);
	}

	@Override
	protected void onResume()
	{
		ImageLoaderService.getInstance().checkLatestImage();

		// This runs before super.onResume.
		refreshEnterNoti();

		super.onResume();
	}

	@Override
	protected void onResumeWithServiceBinded()
	{
		refreshViewpager();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	public CustomViewPager getViewPager()
	{
		return mViewPager;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Without this, getIntent keeps returning the intent the activity was first created with.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	public void refreshViewpager()
	{
		// This is null until onCreate passes the login check.
		if (tabPageIndicator != null)
		{
			tabPageIndicator.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed()
	{
		int tabIndex = mViewPager.getCurrentItem();
		// FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<item id>", and
		// the item id defaults to the position.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tabIndex);

		if (fragment instanceof Backable && ((Backable) fragment).wantHandleBack() == true)
		{
			// 해당 프래그먼트에서 처리.
		}
		else
		{
			// Going to the home screen instead of finishing keeps this activity in the task.
			goBackToHome();
		}
	}

	private void goBackToHome()
	{
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment
	{
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber)
		{
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			TextView textView = (TextView) rootView.findViewById(R.id.section_label);
			textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
			return rootView;
		}
	}

	@Override
	protected void onDestroy()
	{
		// It is null when onCreate returned early, before registration.
		if (mScreenOnOffReceiver != null)
		{
			unregisterReceiver(mScreenOnOffReceiver);
		}
		super.onDestroy();
	}
}
