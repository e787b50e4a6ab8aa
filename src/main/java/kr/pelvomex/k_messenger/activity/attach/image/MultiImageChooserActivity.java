/*
 * Lets the user pick several gallery images and returns them as file Uris. One layout holds two
 * screens, a ListView of MediaStore buckets (albums) and a GridView of thumbnails, switched by
 * visibility. Each MediaStore query runs on a new worker thread, and its result is posted to one
 * of two Handlers that install a fresh adapter on the main thread. Back and home go from the grid
 * to the bucket list, which is cached after its first load. From the list, home finishes the
 * activity as cancelled. The selected count is the intent's pre-selected count plus the grid
 * adapter's checked items, capped by the maximum.
 */
package kr.pelvomex.k_messenger.activity.attach.image;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;

/**
 * 갤러리에서 다중 사진 선택을 위한 Activity
 */
public class MultiImageChooserActivity extends BaseActionBarChattingActivity implements View.OnClickListener {
	/**
	 * Log tag used by the null-guard messages below.
	 */
	private static final String TAG = "MainActivity";

	/**
	 * 현재 선택되어있는 사진의 갯수를 전달할때 사용한다.
	 * 최대 선택 가능한 갯수에 상관없이 이미 선택이 되어있는 사진의 갯수를 나타낸다.
	 */
	public static final String EXTRA_PRE_SELECT_COUNT = "pre_select_count";

	/**
	 * 최대 선택 가능한 갯수를 전달할 경우 사용한다.
	 * 값이 없을경우 기본값 MAXIMUM_SELECT_COUNT 10이 적용된다.
	 * inextra로 확인만 필요할경우 EXTRA_PRE_SELECT_COUNT 값을 확인 하거나, 초기 개수를 0으로 세팅한후,
	 * send 버튼을 누르면 리턴된 선택된 이미지의 개수를 확인 하면된다.
	 */
	public static final String EXTRA_MAXIMUM_SELECT_COUNT_INTEGER = "max_select_count";

	/**
	 * 결과값을 받을 경우 리턴된다.
	 * ArrayList<Uri>를 전달해 주므로 받은 Intent로 부터 해당 값을 추출하면 된다.
	 */
	public static final String EXTRA_RESULT_SELECTED_IMAGE_URIS_ARRAYLIST = "selected_image_uris";

	/**
	 * 최대 선택 가능한 이미지 개수 기본값
	 */
	private static final int MAXIMUM_SELECT_COUNT = 10;

	private GridView mGridView = null;
	private ListView mListView = null;
	private View mProgress = null;

	private TextView mTvTitle = null, mTvSelectedCnt = null;
	private View mBtnSend = null, mBtnHome = null;
	private LinearLayout mButtonsContainer = null;

	/**
	 * Both are read from the intent in initCustomActionBar, with defaults 0 and
	 * MAXIMUM_SELECT_COUNT. A new pick is allowed only while checked + mPreSelectCount stays below
	 * mMaxCount.
	 */
	private int mPreSelectCount, mMaxCount;

	private DisplayImageOptions mDisplayOptions = null;

	private Toast mToast = null;

	/**
	 * Cursor backing the current grid adapter. It is closed when a new bucket's cursor replaces
	 * it, or in onDestroy.
	 */
	private Cursor mGridCursor = null;


	/**
	 * 썸네일 그리드 항목 클릭 시 선택 상태를 토글한다.
	 */
	private AdapterView.OnItemClickListener mGridClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SquareThumbnailAdapter adapter = (SquareThumbnailAdapter) parent.getAdapter();

			// Example: pre-selected 3, max 10, 7 already checked gives 10 >= 10, so an unchecked
			// cell is refused. A checked cell can still be clicked to uncheck it.
			if ((adapter.getCheckedItemCount() + mPreSelectCount) >= mMaxCount &&
					!adapter.isItemChecked(position)) {
				String message = String.format(getString(R.string.toast_msg_maxmimum_select_image_exceed), mMaxCount);
				showToast(message); //알림 메시지를 표시한다.
			} else {
				adapter.toggleItemChecked(view, position);
				int currentCount = adapter.getCheckedItemCount() + mPreSelectCount;
				invalidateSelectedCount(currentCount);
				// Rebinds the visible cells so each checkbox matches the checked set.
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 버킷 목록 항목 클릭 시 해당 버킷의 이미지 목록을 불러온다.
	 */
	private AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImageBucketAdapter adapter = (ImageBucketAdapter) parent.getAdapter();
			ImageBucketInfo bucketInfo = (ImageBucketInfo) adapter.getItem(position);
			// The see-all item carries an empty bucket id, which requestLoadGalleryImage treats as
			// "all images".
			String bucketId = bucketInfo.getBucketId();
			String displayName = bucketInfo.getDisplayName();
			requestLoadGalleryImage(bucketId, displayName);
		}
	};

	/**
	 * Runs on the thread that built the activity, so adapter and visibility changes happen on the
	 * UI thread. A new cursor closes the previous one unless it is the same object.
	 */
	private Handler mHandlerGrid = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgress.setVisibility(View.GONE);
			Cursor data = (Cursor) msg.obj;
			if (mGridCursor != null && mGridCursor != data) {
				mGridCursor.close();
			}
			mGridCursor = data;

			// autoRequery is false, so the adapter does not requery when the data changes.
			SquareThumbnailAdapter adapter = new SquareThumbnailAdapter(MultiImageChooserActivity.this, data, false);
			mGridView.setAdapter(adapter);

			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);

			return false;
		}
	});

	private Handler mHandlerBucketInfo = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgress.setVisibility(View.GONE);
			// The list may be empty when the device has no images; the see-all item is only added
			// when at least one bucket exists.
			ArrayList<ImageBucketInfo> bucketInfos = (ArrayList<ImageBucketInfo>) msg.obj;

			ImageBucketAdapter adapter = new ImageBucketAdapter(MultiImageChooserActivity.this, bucketInfos);
			mListView.setAdapter(adapter);

			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);

			return false;
		}
	});


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance finishes at once instead of restoring the list or grid screen.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_multi_image_choose);

		// Cancelled is the default result, so leaving by back or home returns no images.
		setResult(RESULT_CANCELED);


		// init must run first: the views it finds are null-checked by invalidateSelectedCount and
		// invalidateActionBar, which initCustomActionBar triggers.
		init();


		// Must precede the bucket request, because setActionBarTitle uses mTvTitle without a null
		// check.
		initCustomActionBar();

		// 버킷 목록과, 버킷 크기를 가져온다.
		requestBucketInfoFromDatabase();
	}


	/**
	 * 커스텀 액션바를 초기화 한다.
	 */
	private void initCustomActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarView = inflater.inflate(R.layout.actionbar_select_image, null);

		mTvTitle = (TextView) actionBarView.findViewById(R.id.tv_title_activity_select_image);
		mTvSelectedCnt = (TextView) actionBarView.findViewById(R.id.tv_selected_image_count_activity_select_image);
		mBtnSend = actionBarView.findViewById(R.id.ll_action_item_done_activity_select_image);
		mBtnHome = actionBarView.findViewById(R.id.ll_home_as_up_indicator_activity_select_image);
		mButtonsContainer = (LinearLayout) actionBarView.findViewById(R.id.ll_action_items_container_activity_select_image);

		mBtnSend.setOnClickListener(this);
		mBtnHome.setOnClickListener(this);

		getSupportActionBar().setCustomView(actionBarView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		Intent intent = getIntent();
		mPreSelectCount = intent.getIntExtra(EXTRA_PRE_SELECT_COUNT, 0);
		invalidateSelectedCount(mPreSelectCount);
		mMaxCount = intent.getIntExtra(EXTRA_MAXIMUM_SELECT_COUNT_INTEGER, MAXIMUM_SELECT_COUNT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onHomeClicked();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResumeWithServiceBinded() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the grid cursor lives past its query; bucket cursors are closed inside the worker
		// thread.
		if (mGridCursor != null) {
			mGridCursor.close();
			mGridCursor = null;
		}
	}

	/**
	 * 각종 UI 초기화
	 */
	private void init() {
		mGridView = (GridView) findViewById(R.id.image_grid);
		mListView = (ListView) findViewById(R.id.image_list);
		mProgress = findViewById(R.id.ll_prg_layout);

		mGridView.setOnItemClickListener(mGridClickListener);
		mListView.setOnItemClickListener(mListClickListener);

		initImageLoader();
	}

	private void requestLoadGalleryImage(final String bucketId, final String displayName) {
		// Switches to the grid and starts a worker thread that queries the bucket's images, newest
		// first. The cursor is posted to mHandlerGrid, which builds a new adapter with no checks.
		final ContentResolver resolver = getContentResolver();

		mProgress.setVisibility(View.VISIBLE);

		mListView.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);
		// Clears the old thumbnails while loading. The old cursor stays in mGridCursor until the
		// handler replaces it.
		mGridView.setAdapter(null);

		clearSelectedCount(); // 선택된 갯수를 초기화 한다.

		// Called after the grid is made visible, so the action-item container (Done and count) is
		// shown.
		invalidateActionBar(); // 액션바의 모양을 새로 고친다.

		setActionBarTitle(displayName); // 폴더의 이름을 액션바에 설정한다.

		// A new adapter starts with nothing checked, so the count shown resets to the pre-selected
		// count.
		int prevSelectedCount = getIntent().getIntExtra(EXTRA_PRE_SELECT_COUNT, 0);
		invalidateSelectedCount(prevSelectedCount);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				//비동기 이미지 파일 조회 시작.

				String[] projection = new String[]{
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA
				};

				// bucketId(BUCKET_ID) 에 해당하는 이미지 목록을 가져온다.
				// bucketId 가 비어있는 경우에는 전체 이미지를 받아온다.
				String selection = null;
				String[] selectionArgs = null;
				if (bucketId != null && bucketId.length() > 0) {
					selectionArgs = new String[]{bucketId};
					selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
				}

				// 이미지 목록을 받아온다.
				Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");

				// The cursor may be null if the query fails; it is passed to the handler as is.
				Message msg = mHandlerGrid.obtainMessage(0);
				msg.obj = cursor;

				mHandlerGrid.sendMessage(msg);
				//비동기 이미지 파일 조회 종료.
			}
		});
		thread.start();
	}

	/**
	 * 앨범목록을 조회한다. (스레드)
	 */
	private void requestBucketInfoFromDatabase() {
		// Two passes on a worker thread. The first collects distinct bucket ids; the second
		// queries each bucket for its size, name and newest image. The result is posted to
		// mHandlerBucketInfo.
		final ContentResolver resolver = getContentResolver();

		mProgress.setVisibility(View.VISIBLE);

		mListView.setVisibility(View.VISIBLE);
		mGridView.setVisibility(View.GONE);

		invalidateActionBar(); // 액션바의 모양을 새로 고친다.

		setActionBarTitle(null); // 폴더의 이름을 액션바에 설정한다.

		// 중복 조회를 피하기 위해 2번째 request부터는 db를 다시 조회하지 않는다.
		if (mListView.getCount() > 0) {
			// The list already has items, so the earlier result is reused and no thread is
			// started.
			mProgress.setVisibility(View.GONE);
			return;
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 이미지의 bucketId 를 조회하기 위한 column
				final String[] projection = new String[]{
						MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME
				};

				ArrayList<ImageBucketInfo> bucketInfos = new ArrayList<ImageBucketInfo>();
				HashSet<String> bucketIdHash = new HashSet<String>();

				// Rows are sorted by bucket id. The HashSet below keeps only the first row of each
				// id.
				Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, null, null, MediaStore.Images.Media.BUCKET_ID + " ASC, " + MediaStore.Images.Media.DATE_ADDED + " ASC");

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));

							// 같은 bucketId는 한 번만 추가한다.
							if (bucketIdHash.add(bucketId)) {
								ImageBucketInfo info = new ImageBucketInfo();
								info.setBucketId(bucketId);

								bucketInfos.add(info);
							}

						} while (cursor.moveToNext());
					}
					cursor.close();
				}

				// One query per bucket, sorted by DATE_ADDED ascending. The name and path are
				// overwritten on every row, so the last (newest) row wins. Example: images added
				// at t1<t2<t3 leave the path of t3.
				for (ImageBucketInfo info : bucketInfos) {
					String bucketId = info.getBucketId();

					String[] projectionImages = new String[]{
							MediaStore.Images.Media.DATA,
							MediaStore.Images.Media._ID,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
							MediaStore.Images.Media.DATE_ADDED
					};

					String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
					String[] selectionArgs = new String[]{bucketId};

					Cursor cursorImages = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projectionImages, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " ASC");

					if (cursorImages != null) {
						if (cursorImages.moveToFirst()) {
							do {
								// getCount is the same on every row, so the count is the bucket's
								// image count.
								int imageCount = cursorImages.getCount();
								info.setImageCount(imageCount);

								String uri = "file://" + cursorImages.getString(cursorImages.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
								String displayName = cursorImages.getString(cursorImages.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

								// 오름차순 정렬이므로 마지막 이미지가 가장 최근 이미지가 된다.
								info.setDisplayName(displayName);
								info.setLatestImageFilePath(uri);
							} while (cursorImages.moveToNext());
						}
						cursorImages.close();
					}
				}

				if (bucketInfos.size() > 0) {
					// Puts the see-all entry first; makeSeeAllItem issues one more query on this
					// worker thread.
					bucketInfos.add(0, makeSeeAllItem());
				}

				Message msg = mHandlerBucketInfo.obtainMessage(0);
				msg.obj = bucketInfos;

				mHandlerBucketInfo.sendMessage(msg);
			}
		});
		thread.start();
	}

	private ImageBucketInfo makeSeeAllItem() {
		// Builds the see-all entry with an empty bucket id. It queries all images newest first, so
		// the first row gives the latest path. An empty gallery leaves path "" and count 0.
		final ImageBucketInfo result = new ImageBucketInfo();

		// 갤러리 전체보기
		result.setBucketId("");
		String latestImageFilePath = "";
		int imageCount = 0;

		final ContentResolver resolver = getContentResolver();
		final String[] projection = new String[]{MediaStore.Images.Media.DATA};

		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				latestImageFilePath = "file://" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

				imageCount = cursor.getCount();
			}
			cursor.close();
		}

		String displayName = getString(R.string.gallery_item_see_all);
		result.setLatestImageFilePath(latestImageFilePath);
		result.setImageCount(imageCount);
		result.setDisplayName(displayName);

		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts on key release only, and only from the grid; from the list, back takes the default
		// behaviour.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP) {
			if (canGoBack()) {
				requestBucketInfoFromDatabase();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private boolean canGoBack() {
		// Also returns true before init has found the views.
		if (mGridView == null || mListView == null) {
			return true;
		} else {
			// A visible grid means the thumbnail screen is showing.
			return mGridView.getVisibility() == View.VISIBLE;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_action_item_done_activity_select_image:
				onDoneClicked();
				break;
			case R.id.ll_home_as_up_indicator_activity_select_image:
				onHomeClicked();
				break;
		}
	}

	private void onHomeClicked() {
		// Grid screen goes back to the bucket list. List screen ends with RESULT_CANCELED.
		if (canGoBack()) {
			requestBucketInfoFromDatabase();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void onDoneClicked() {
		Intent intent = new Intent();
		// The adapter is null until a bucket has been opened; with no adapter or an empty one, the
		// result is cancelled.
		SquareThumbnailAdapter adapter = (SquareThumbnailAdapter) mGridView.getAdapter();

		if (adapter != null && adapter.getCount() > 0) {
			ArrayList<String> filePath = adapter.getCheckedFilePath();
			ArrayList<Uri> uris = new ArrayList<Uri>();

			for (String uri : filePath) {
				uris.add(Uri.fromFile(new File(uri)));
			}
			intent.putParcelableArrayListExtra(EXTRA_RESULT_SELECTED_IMAGE_URIS_ARRAYLIST, uris);

			// Only images checked in this grid are returned; the pre-selected count affects limits
			// and display only.
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}

		finish();
	}

	private void invalidateSelectedCount(int count) {
		// Guards against a call before initCustomActionBar has found the count view.
		if (mGridView == null || mTvSelectedCnt == null) {
			Log.e(TAG, "invalidateSelectedCount() : nullpointerException");
			return;
		}

		SquareThumbnailAdapter adapter = (SquareThumbnailAdapter) mGridView.getAdapter();
		// Shows "count/max", e.g. 2 pre-selected plus 1 checked with max 10 gives "3/10".
		String text = count + "/" + mMaxCount;

		// 0장 선택 상태에서는 확인 버튼 비활성화
		if (count <= 0) {
			// A pre-selected count above zero alone is enough to enable the button.
			mBtnSend.setEnabled(false);
		} else {
			mBtnSend.setEnabled(true);
		}

		mTvSelectedCnt.setText(text);
	}

	private void clearSelectedCount() {
		if (mTvSelectedCnt == null) {
			Log.e(TAG, "clearSelectedCount() : nullpointerException");
			return;
		}
	}

	private void invalidateActionBar() {
		// Home stays visible on both screens. The action-item container shows only on the grid
		// screen.
		if (mGridView == null || mListView == null ||
				mTvSelectedCnt == null || mTvTitle == null ||
				mBtnHome == null || mButtonsContainer == null) {
			Log.e(TAG, "invalidateActionBar() : nullpointerException");
			return;
		}

		if (mGridView.getVisibility() == View.VISIBLE) {
			mBtnHome.setVisibility(View.VISIBLE);
			mButtonsContainer.setVisibility(View.VISIBLE);
		} else {
			mBtnHome.setVisibility(View.VISIBLE);
			mButtonsContainer.setVisibility(View.GONE);
		}
	}

	private void setActionBarTitle(String title) {
		String titleString = null;

		// A null title, used for the bucket list, shows as empty text.
		if (title == null) {
			titleString = "";
		} else {
			titleString = title;
		}

		mTvTitle.setText(titleString);
	}

	private void showToast(String msg) {
		// One Toast is reused, so repeated refusals replace its text instead of queueing new
		// toasts.
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
		}

		mToast.show();
	}

	private void showToast(int resId) {
		if (mToast == null) {
			mToast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(resId);
		}

		mToast.show();
	}

	private void initImageLoader() {
	}
}
