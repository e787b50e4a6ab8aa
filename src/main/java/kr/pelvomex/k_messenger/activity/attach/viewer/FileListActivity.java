/*
 * Shows the files of one directory, taken from the launching intent's extra or a default download
 * folder, and lets the user open, share, delete, sort and multi-select them. onCreate resolves the
 * directory, builds the action bar and views, then getCurrentFileInfoOnlyFiles scans the directory
 * on a worker thread, builds FileBoxInfo records only for files whose name yields a positive chat
 * id, sorts them newest first, and posts them to mHandler, which installs a fresh FileListAdapter
 * on the UI thread. Deletes also run on worker threads and report through mFileDeleteHandler,
 * which leaves check mode and reloads the listing. Re-sorting clones the adapter data, sorts the
 * copy, and swaps it in while the rows flip.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.attach.file.FileBoxInfo;
import kr.pelvomex.k_messenger.activity.attach.file.FileInfo;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.ui.animation.Rotate3dAnimation;
import kr.pelvomex.k_messenger.ui.widget.SimpleMessageDialog;
import kr.pelvomex.k_messenger.util.CommonUtils;

public class FileListActivity extends BaseActionBarChattingActivity 
	implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "FileListActivity";

	// sort type --------------------
	private static final int SORT_TYPE_DATE = 0;
	private static final int SORT_TYPE_FILE_NAME = 1;
	//-----------------------
	
	public static final String EXTRA_HOME_DIRECTORY = "home_directory";
	public static final String EXTRA_RESULT_SELECTED_FILE_URI_ARRAYLIST = "selected_files";

	private static final String DIRECTORY_DOWNLOAD_FILES_FROM_COOLCHAT = FileDWorker.COOLCHAT_FILE_PATH;
	/**
	 * Used when no home extra is supplied, and also the one path canGoUp refuses to leave whatever
	 * its parent is.
	 */
	private static final String DEFAULT_HOME_DIRECTORY = DIRECTORY_DOWNLOAD_FILES_FROM_COOLCHAT;

	/**
	 * mCurrentDirectory starts equal to mHomeDirectory, and only checkExtras assigns it, so every
	 * reload re-scans that same folder.
	 */
	private String mHomeDirectory = null;
	private String mCurrentDirectory = null;

	private TextView mTvCurrentFolder = null;
	
	private View mViewHomeAsUp = null;
	
	private ListView mListView = null;
	
	private CustomProgressDialog mProgressDialog = null;

	private View mBtnGoCheckMode = null;
	private View mBtnSortFile = null;
	private View mBtnFinishCheckMode = null;
	private LinearLayout mLlBottomActions = null;
	private View mBtnDeleteFiles = null;
	
	private TextView mTvTitle = null;

	/**
	 * Starts as date order, which matches the order getCurrentFileInfoOnlyFiles produces, so the
	 * popup's first check mark agrees with the list.
	 */
	private int mSortType = SORT_TYPE_DATE;
	
	/**
	 * Still looked up in the custom action bar and enabled or disabled by mHandler according to
	 * canGoUp.
	 */
	@Deprecated
	private View mBtnUp = null;       

   	 /**
   	  * Empty-state panel, made visible from the loader thread through runOnUiThread when a scan of
   	  * an existing folder finds no matching files.
   	  */
   	 private LinearLayout llEmptyFilebox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A recreated instance closes itself instead of rebuilding its state, so saved instance
		// state is never read.
		if(savedInstanceState != null) {
			finish();
			return;
		}

		// Default result, so leaving by back, home or up reports RESULT_CANCELED; only
		// onDoneClicked replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		// checkExtras must run before the load below because it fills mCurrentDirectory; init must
		// follow setContentView because it looks up views in that layout.
		checkExtras(getIntent());
		setContentView(R.layout.activity_file_list);
		initCustomActionBar();
		init();
		
		// Starts the asynchronous scan; the list has no adapter until mHandler gets the result,
		// which is why the adapter-using methods check for null first.
		getCurrentFileInfoOnlyFiles(mCurrentDirectory);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);
	}

	@Override
	protected void onResumeWithServiceBinded() {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen; the call still passes on to the superclass.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	// 전달 받은 extra 를 체크한다.
	private void checkExtras(Intent intent) {
		// With no intent or no such extra, the default download directory is used for both home
		// and current directory.
		if(intent != null && intent.hasExtra(EXTRA_HOME_DIRECTORY)) {
			mHomeDirectory = intent.getStringExtra(EXTRA_HOME_DIRECTORY);
			mCurrentDirectory = mHomeDirectory;
		} else {
			mHomeDirectory = DEFAULT_HOME_DIRECTORY;
			mCurrentDirectory = mHomeDirectory;
		}
	}

	/**
	 * Binds the list, the path label, the bottom action bar and its delete button; taps reach
	 * onClick and onItemClick of this activity.
	 */
	private void init() {
		mListView = (ListView)findViewById(R.id.lv_file_list_activity);
		mTvCurrentFolder = (TextView)findViewById(R.id.tv_current_position_file_chooser_activity);
		mLlBottomActions = (LinearLayout)findViewById(R.id.ll_bottom_container_activity_file_list);
		mBtnDeleteFiles = (View)findViewById(R.id.ll_delete_activity_file_list);
		mBtnDeleteFiles.setOnClickListener(this);
		
		mListView.setOnItemClickListener(this);
		
		llEmptyFilebox = (LinearLayout)findViewById(R.id.ll_empty_filebox);
		
	}

	/**
	 * The custom view fills the whole action bar (MATCH_PARENT both ways), and every button inside
	 * it reports to onClick.
	 */
	private void initCustomActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.file_list));

		LayoutInflater lf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = lf.inflate(R.layout.actionbar_file_list, null);

		mTvTitle = (TextView)v.findViewById(R.id.tv_title_activity_select_image);
		mBtnUp = v.findViewById(R.id.ll_action_item_up_activity_select_file);
		mViewHomeAsUp = v.findViewById(R.id.ll_home_as_up_indicator_activity_select_image);
		mBtnGoCheckMode = v.findViewById(R.id.ll_action_item_check_file);
		mBtnSortFile = v.findViewById(R.id.ll_action_item_sort_file);
		mBtnFinishCheckMode = v.findViewById(R.id.ll_action_item_close_file);

		mBtnUp.setOnClickListener(this);
		mViewHomeAsUp.setOnClickListener(this);
		mBtnGoCheckMode.setOnClickListener(this);
		mBtnSortFile.setOnClickListener(this);
		mBtnFinishCheckMode.setOnClickListener(this);
		getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; starting and ending check mode swap the visible buttons, so only
		// one of the check and close buttons is shown at a time.
		switch(v.getId()) {
		case R.id.btn_done_file_chooser:
			onDoneClicked();
			break;
		case R.id.ll_delete_activity_file_list:
			requestDeleteFiles();
			break;
		case R.id.ll_home_as_up_indicator_activity_select_image:
			finish();
			break;
			
		case R.id.ll_action_item_check_file:
			startCheckMode();
			break;
		case R.id.ll_action_item_sort_file:
			showSortTypeChooser(v);
			break;
		case R.id.ll_action_item_close_file:
			endCheckMode();
			break;
		}
	}

	/**
	 * 정렬옵션 선택자 화면 표시
	 * @param v
	 */
	private void showSortTypeChooser(View v) {
		// The popup is anchored to the sort button, and the current mSortType decides which menu
		// item appears checked.
		PopupMenu popup = new PopupMenu(FileListActivity.this, v);
		popup.inflate(R.menu.file_list);

		MenuItem selectedItem = null;
		switch(mSortType) {
		case SORT_TYPE_FILE_NAME:
			selectedItem = popup.getMenu().findItem(R.id.sort_by_file_name);
			break;
		case SORT_TYPE_DATE:
			selectedItem = popup.getMenu().findItem(R.id.sort_by_date);
			break;
		}
		if(selectedItem != null) {
			selectedItem.setChecked(true);;
		}
		
		// A choice stores the new type first, then re-sorts the displayed data; returning false
		// leaves the click unconsumed.
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
				case R.id.sort_by_file_name:
					mSortType = SORT_TYPE_FILE_NAME;
					sortFileListByType(mSortType);
					break;
				case R.id.sort_by_date:
					mSortType = SORT_TYPE_DATE;
					sortFileListByType(mSortType);
					break;
				}
				return false;
			}
		});
		
		popup.show();
	}

	/**
	 * list 에 표시 중인 파일 목록을 지정한 타입으로 정렬하는 작업을 dispatching
	 * @param type
	 */
	private void sortFileListByType(int type) {
		// Until the first load finishes the list has no adapter, so the request is only logged.
		if(mListView == null
				|| mListView.getAdapter() == null
				|| !(mListView.getAdapter() instanceof FileListAdapter)) {
			Log.e(TAG, "sortFileListByType() : nullpointerException");
			return;
		}
		
		// adapter 에 저장된 데이터 object id 를 보존하기 위해 clone으로 새 instance 생성
		ArrayList<FileBoxInfo> data = (ArrayList<FileBoxInfo>) 
				((FileListAdapter)mListView.getAdapter()).getData().clone();
		
		Comparator<FileBoxInfo> comparator = null;
		
		switch(type) {
		case SORT_TYPE_FILE_NAME:
			// Folders always come before files; within each group names compare lowercased, so
			// "A.txt" and "b.txt" compare as "a.txt" and "b.txt" and A.txt comes first.
			comparator = new Comparator<FileBoxInfo>() {
				@Override
				public int compare(FileBoxInfo o1, FileBoxInfo o2) {
					if(o1.isFolder() || o2.isFolder()) {
						if(o1.isFolder() && o2.isFolder()) {
							return o1.getFileDisplayName().toLowerCase().compareTo(o2.getFileDisplayName().toLowerCase());
						} else if (o1.isFolder()){
							return -1;
						} else {
							return 1;
						}
					} else {
						return o1.getFileDisplayName().toLowerCase().compareTo(o2.getFileDisplayName().toLowerCase());
					}
				}
			};
			break;
		case SORT_TYPE_DATE:
			// Folders first by lowercased display name; files newest first: modifiedAt 2000
			// against 1000 returns -1, so the 2000 entry leads. Equal times return 0, and
			// Collections.sort is stable, keeping their previous relative order.
			comparator = new Comparator<FileBoxInfo>() {
				@Override
				public int compare(FileBoxInfo o1, FileBoxInfo o2) {
					if(o1.isFolder() || o2.isFolder()) {
						if(o1.isFolder() && o2.isFolder()) {
							return o1.getFileDisplayName().toLowerCase().compareTo(o2.getFileDisplayName().toLowerCase());
						} else if (o1.isFolder()){
							return -1;
						} else {
							return 1;
						}
					} else {
						if(o1.getModifiedAt() == o2.getModifiedAt()) {
							return 0;
						} else if(o1.getModifiedAt() > o2.getModifiedAt()) {
							return -1;
						} else if(o1.getModifiedAt() < o2.getModifiedAt()) {
							return 1;
						} else {
							return 0;
						}
					}
				}
			};
			break;
		}

		// Only reached when type is neither of the two sort constants.
		if(comparator == null) {
			Log.e(TAG, "sortFileListByType() : invalid type : " + type);
			return;
		}
		
		// Sorting the copy leaves the adapter's current list untouched while the old rows flip
		// out.
		Collections.sort(data, comparator);
		startFlipAnimation(data);
	}

	/**
	 * 정렬 후 결과를 animation 을 적용하여 표시한다.
	 * @param newData 정렬 후 결과 데이터 (새 instance 여야 한다)
	 */
	private void startFlipAnimation(final ArrayList<FileBoxInfo> newData) {
		// With no visible rows nothing is animated and the sorted data is dropped, so the adapter
		// keeps its old order.
		if(mListView == null || mListView.getChildCount() <= 0) {
			Log.e(TAG, "startFlipAnimation() : nullpointerException");
			return;
		}

		final int firstVisiblePosition = mListView.getFirstVisiblePosition();
		final int lastVisiblePosition = mListView.getLastVisiblePosition();
		
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		
		// Child index i is adapter position firstVisiblePosition + i; positions 4 through 9 give 6
		// children with indices 0 to 5.
		for(int i = 0; i < lastVisiblePosition - firstVisiblePosition + 1; i++) {
			final View child =  mListView.getChildAt(i);
			
			final float centerX;
			final float centerY;
			centerX = 0;
			// The pivot sits on the left edge at mid-height, so each row swings around its left
			// side.
			centerY = child.getMeasuredHeight() / 2;
			
			// Phase one turns the row from 0 to -90 degrees, edge-on; fill-after keeps it at that
			// angle until flipIn starts.
			final Rotate3dAnimation flipOut = new Rotate3dAnimation(0, -90, centerX, centerY, 1.0f, false);
			flipOut.setFillAfter(true);

			final boolean isFirst = i == 0;
			
			flipOut.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				// At the edge-on point each row starts turning back from -90 to 0 over 300 ms with
				// the shared interpolator.
				@Override
				public void onAnimationEnd(Animation animation) {
					Rotate3dAnimation flipIn = new Rotate3dAnimation(-90, 0, centerX, centerY, 1.0f, false);
					flipIn.setDuration(300);
					flipIn.setInterpolator(interpolator);
					flipIn.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						
						@Override public void onAnimationRepeat(Animation animation) {}
						
						@Override public void onAnimationEnd(Animation animation) {}
					});
					// Only row 0's listener hands newData to the adapter; row 0 starts first and
					// all flips last 300 ms, so the swap happens while the other rows are still
					// turning away.
					child.startAnimation(flipIn);
					
					// 첫번째 item의 animation 이 완전히 끝나고 dataset을 교체한다.
					if(isFirst) {
						((FileListAdapter)mListView.getAdapter()).setData(newData);
					}
				}
			});
			
			flipOut.setDuration(300);
			flipOut.setInterpolator(interpolator);
			
			// Starts are staggered 10 ms per row: row 0 at 0 ms, row 5 at 50 ms, giving a
			// cascading flip.
			child.postDelayed(new Runnable() {
				@Override
				public void run() {
					child.startAnimation(flipOut);
				}
			}, i * 10);
		}
	}

	private void requestDeleteFiles() {
		if(mListView == null
				|| mListView.getAdapter() == null
				|| !(mListView.getAdapter() instanceof FileListAdapter)) {
			Log.e(TAG, "requestDeleteFiles() : nullpointerException");
			return;
		}
		
		// The checked entries come from the adapter; a null or empty selection returns before any
		// progress dialog appears.
		final ArrayList<File> checkedFiles = 
				((FileListAdapter)mListView.getAdapter()).getCheckedFiles();
		
		if(checkedFiles == null || checkedFiles.size() <= 0) {
			return;
		}
	
		showProgress();
		// Deletion runs off the UI thread; files that are missing are logged and skipped, and the
		// boolean from delete() is not read.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(File f : checkedFiles) {
					if(f != null && f.exists()) {
						try {
							f.delete();
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else {
						Log.e(TAG, "deleteFile failed : " + f);
					}
				}
				
				// Sent once after every file has been tried; mFileDeleteHandler was created with
				// the activity on the UI thread, so the refresh runs there.
				mFileDeleteHandler.sendEmptyMessage(0);
			}
		}).start();
		
	}
		
	/**
	 * Deletes the single item at a context-menu position; the item is read from the adapter on the
	 * worker thread and any exception is caught, so the completion message is sent in every case.
	 */
	private void requestDeleteFile(final int selectedPosition) {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileInfo fi = (FileInfo)mListView.getAdapter().getItem(selectedPosition);
					File f = new File(fi.getPath());
					if(f == null || !f.exists()) {
						Log.e(TAG, "deleteFile failed : " + f);
					}
					f.delete();
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				mFileDeleteHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	/**
	 * Completion handler shared by both delete paths: dismisses the progress dialog, leaves check
	 * mode, and rescans mCurrentDirectory so removed files disappear.
	 */
	private Handler mFileDeleteHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			hideProgress();
			endCheckMode();
			getCurrentFileInfoOnlyFiles(mCurrentDirectory);
			return false;
		}
	}); 
	
	/**
	 * Shares every checked file through ACTION_SEND_MULTIPLE with a wildcard type; the screen
	 * closes only when startActivity succeeds, otherwise a toast reports that no app was found.
	 */
	private void requestShareFiles() {
		if(mListView == null
				|| mListView.getAdapter() == null
				|| !(mListView.getAdapter() instanceof FileListAdapter)) {
			Log.e(TAG, "requestDeleteFiles() : nullpointerException");
			return;
		}
		
		final ArrayList<Uri> checkedFiles = 
				((FileListAdapter)mListView.getAdapter()).getCheckedFileUris();
		
		if(checkedFiles == null || checkedFiles.size() <= 0) {
			return;
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_share_via_subject));
		shareIntent.setType("*/*");
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, checkedFiles);
		boolean fail = false;
		
		try {
			startActivity(shareIntent);
		} catch(Exception e) {
			e.printStackTrace();
			fail = true;
			showToast(R.string.cannot_share_file_support_app_not_found);
		}
		if(!fail) {
			finish();
		}
	}
	
	private void requestShareFile(FileInfo fi) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String extension = CommonUtils.getFileExtension(fi.getFileName());
		File f = new File(fi.getPath()); 
		shareIntent.setType(map.getMimeTypeFromExtension(extension));
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		
		try {
			startActivity(shareIntent);
		} catch(Exception e) {
			e.printStackTrace();
			showToast(R.string.cannot_share_file_support_app_not_found);
		}
	}

	/**
	 * Each view and the adapter are checked first, since the button can be tapped before the first
	 * load installs an adapter.
	 */
	private void startCheckMode() {
		// check view valification
		if(mListView == null 
				|| mBtnFinishCheckMode == null
				|| mBtnGoCheckMode == null
				|| mBtnSortFile == null
				|| mLlBottomActions == null) {
			Log.e(TAG, "startCheckMode() : nullpointerException");
			return;
		}
		
		FileListAdapter adapter = (FileListAdapter)mListView.getAdapter();
		
		if(adapter == null) {
			Log.e(TAG, "startCheckMode() : nullpointerException #2");
			return;
		}
		
		// ui 초기 설정
		mBtnFinishCheckMode.setVisibility(View.VISIBLE);
		// Close shows, check and sort hide, and the bottom bar with delete appears; endCheckMode
		// reverses exactly these four.
		mBtnGoCheckMode.setVisibility(View.GONE);
		mBtnSortFile.setVisibility(View.GONE);
		mLlBottomActions.setVisibility(View.VISIBLE);
		
		// onItemClick reads this flag through isCheckMode to choose between toggling and opening.
		adapter.setCheckMode(true);
	}
	
	private void endCheckMode() {
		// check view validification
		if(mListView == null 
				|| mBtnFinishCheckMode == null
				|| mBtnGoCheckMode == null
				|| mBtnSortFile == null
				|| mLlBottomActions == null) {
			Log.e(TAG, "endCheckMode() : nullpointerException");
			return;
		}
		
		FileListAdapter adapter = (FileListAdapter)mListView.getAdapter();
		
		if(adapter == null) {
			Log.e(TAG, "endCheckMode() : nullpointerException #2");
			return;
		}
		
		// ui 초기 설정
		mBtnFinishCheckMode.setVisibility(View.GONE);
		mBtnGoCheckMode.setVisibility(View.VISIBLE);
		mBtnSortFile.setVisibility(View.VISIBLE);
		mLlBottomActions.setVisibility(View.GONE);
		
		adapter.setCheckMode(false);
	}

	private void invalidateSelectedCount(int count) {
	}

	/**
	 * Returns the checked file URIs under EXTRA_RESULT_SELECTED_FILE_URI_ARRAYLIST with RESULT_OK.
	 */
	private void onDoneClicked() {
		if(mListView == null
				|| mListView.getCount() <= 0) {
			Log.w(TAG, "onDoneClicked() : nullpointerException");
			finish();
		}
		
		ArrayList<Uri> extras = 
				((FileListAdapter)mListView.getAdapter()).getCheckedFileUris();
		Intent data = new Intent();
		data.putParcelableArrayListExtra(EXTRA_RESULT_SELECTED_FILE_URI_ARRAYLIST, extras);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * True only when the path has a parent and differs from the default home ignoring case; the
	 * default home itself gives false, and "/" has no parent and also gives false.
	 */
	private boolean canGoUp(String path) {
		Log.i("Debug", "canGoUp() : " + path + " |  default home : " + DEFAULT_HOME_DIRECTORY);
		File current = new File(path);
		boolean isPossibleToCallParent = (current.getParent() != null) ? true : false;

		File defaultHome = new File(DEFAULT_HOME_DIRECTORY);
		if(current.getPath().equalsIgnoreCase(defaultHome.getPath())) {
			return false;
		}

		return isPossibleToCallParent;
	}

	/**
	 * directory
	 * @param directory
	 */
	private void getCurrentFileInfoOnlyFiles(String directory) {
		// A null directory falls back to mHomeDirectory.
		if(directory == null) {
			Log.e(TAG, "getCurrentFileInfo : nullpointerException");
			directory = mHomeDirectory;
		}
		
		displayCurrentFolderLocation(directory);
		
		invalidateSelectedCount(0);
		
		// The dialog stays up until mHandler receives the listing.
		showProgress();
		
		final String path = directory;
		
		// The scan runs on a worker thread; results return through mHandler because views may only
		// be touched on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<FileBoxInfo> fileInfos = new ArrayList<FileBoxInfo>();
				
				try {
					File currentDirectory = new File(path);
					if(currentDirectory != null && currentDirectory.exists()) {
						// listFiles returns null for a non-directory or unreadable path; the list
						// then stays empty and the empty panel is not shown.
						File[] files = currentDirectory.listFiles();
						if(files != null) {
							for(File file : files) {
								// Only regular files are kept, so every entry built here gets
								// isFolder false and the comparators' folder branches never apply
								// to a fresh load.
								if(file.isFile()) {
									String fileName = file.getName();
									
									// coolchat 에서 생성된 파일만 표시한다.
									long chatId = CommonUtils.getChatIdFromFileName(fileName);
									// A chat id of zero or less from the name skips the file with
									// a warning.
									if(chatId <= 0) {
										Log.w(TAG, "getCurretFileInfoOnlyFiles() : invalid fileName : " 
												+ fileName);
										continue;
									}
								
									FileBoxInfo fileInfo = new FileBoxInfo();
									fileInfo.setModifiedAt(file.lastModified());

									String extension = CommonUtils.getFileExtension(fileName);
									// When CommonUtils.isReverseExtensionImageFIle accepts the
									// extension, the stored name becomes
									// getFileNameReversedExtension's result; the path keeps the
									// on-disk name.
									if(CommonUtils.isReverseExtensionImageFIle(extension)) {
										fileName = CommonUtils.getFileNameReversedExtension(fileName);
									}

									fileInfo.setFileName(fileName);
									fileInfo.setIsFolder(!file.isFile());
									fileInfo.setPath(file.getPath());
									fileInfo.setSize(file.length());
									
									fileInfo.setChatId(chatId);
									// Display name and sender come from the possibly rewritten
									// name and the chat id; the sender lookup runs on this worker
									// thread once per file.
									fileInfo.setFileDisplayName(CommonUtils.getFileDisplayNameFromFileName(fileName));
									
									// 보낸이 조회
									fileInfo.setSenderName(
											FileViewerUtils.getSenderNameByChatId(chatId));
									
									fileInfos.add(fileInfo);
								}
							}
							if(fileInfos.size() == 0){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Runs on the UI thread through runOnUiThread since the
										// scan is on a worker thread.
										llEmptyFilebox.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					}
				} catch(Exception e) {
					// An exception ends the scan, but entries gathered so far are still sorted and
					// posted.
					e.printStackTrace();
				}
				
				// sort
				if(fileInfos.size() > 0) {
					// Same order as the date sort, newest modifiedAt first, matching the initial
					// mSortType; folders would compare by file name here rather than display name.
					Collections.sort(fileInfos, new Comparator<FileBoxInfo>() {

						@Override
						public int compare(FileBoxInfo lhs, FileBoxInfo rhs) {
							if(lhs.isFolder() || rhs.isFolder()) {
								if(lhs.isFolder() && rhs.isFolder()) {
									return lhs.getFileName().toLowerCase().compareTo(rhs.getFileName().toLowerCase());
								} else if (lhs.isFolder()){
									return -1;
								} else {
									return 1;
								}
							} else {
								if(lhs.getModifiedAt() == rhs.getModifiedAt()) {
									return 0;
								} else if(lhs.getModifiedAt() > rhs.getModifiedAt()) {
									return -1;
								} else if(lhs.getModifiedAt() < rhs.getModifiedAt()) {
									return 1;
								} else {
									return 0;
								}
							}
						}
					});
				}
				
				// obj carries the list, which becomes the data of the new adapter.
				Message msg = mHandler.obtainMessage(0);
				msg.obj = fileInfos;
				mHandler.sendMessage(msg);
			}
		}).start();
		
	}

	/**
	 * Each load builds a new FileListAdapter, so check marks held by the old adapter are not
	 * carried over.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			hideProgress();

			ArrayList<FileBoxInfo> data = (ArrayList<FileBoxInfo>)msg.obj;
			FileListAdapter adapter = new FileListAdapter(FileListActivity.this, data);
			mListView.setAdapter(adapter);

			// The up button is enabled only when canGoUp allows leaving the current directory.
			if(canGoUp(mCurrentDirectory)) {
				mBtnUp.setEnabled(true);
			} else {
				mBtnUp.setEnabled(false);
			}
			return false;
		}
	});

	/**
	 * A showing dialog is reused, otherwise a new one is made, so overlapping showProgress calls
	 * share one dialog and a single hideProgress dismisses it.
	 */
	private void showProgress() {
		if(mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = new CustomProgressDialog(FileListActivity.this);
			mProgressDialog.setMessage(getString(R.string.prompt_loading));
		}

		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * Dismisses the most recently created dialog, if any.
	 */
	private void hideProgress() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In check mode a tap toggles a file row and ignores folders; otherwise images open in
		// FileViewerActivity and other files go to an external viewer.
		FileListAdapter adapter = (FileListAdapter)parent.getAdapter();
		
		if(adapter.isCheckMode()) {
			// decide toggle action to checkbox
			FileBoxInfo fileBoxInfo = (FileBoxInfo)adapter.getItem(position);
			if(fileBoxInfo.isFolder()) {
				// ignore click event to folder
			} else {
				adapter.toggleItemChecked(view, position);
				invalidateSelectedCount(adapter.getCheckedItemCount());
			}
		} else {
			// 이미지면 자체 이미지 viewer로 표시한다
			FileBoxInfo fileInfo = (FileBoxInfo)adapter.getItem(position);
			String fileName = fileInfo.getFileName();
			String extension = CommonUtils.getFileExtension(fileName);
			
			Log.i("Debug", "onItemClick() : extension : " + extension);
			
			if(CommonUtils.isImageFIle(extension)) {
				// Passes chat id, file name and extension under "chat_id", "file_name" and
				// "file_ext"; the name is the possibly rewritten one, not the on-disk name.
				Intent i = new Intent(this, FileViewerActivity.class);
				i.putExtra("chat_id", CommonUtils.getChatIdFromFileName(fileName));
				i.putExtra("file_name", fileName);
				i.putExtra("file_ext", extension);
				startActivity(i);
				
			} else {
				MimeTypeMap map = MimeTypeMap.getSingleton();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				// Content URI from the FileProvider whose authority is the package name plus
				// ".fileprovider"; getUriForFile throws IllegalArgumentException for a path
				// outside the provider's configured roots, and this call is outside the try.
				Uri fileUri = FileProvider.getUriForFile(this, String.format("%s.fileprovider",getPackageName()), new File(fileInfo.getPath()));

				intent.setDataAndType(fileUri, map.getMimeTypeFromExtension(extension));
				// 외부 viewer 앱이 content uri 를 읽을 수 있도록 권한 부여
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				// When no app handles the type, the exception is caught and a toast is shown.
				try {
					startActivity(intent);
				} catch(Exception e) {
					e.printStackTrace();
					showToast(R.string.cannot_open_file_support_app_not_found);
				}
			}
		}
	}
	
	/**
	 * Shows the raw path in the header; a null path leaves the previous text.
	 */
	private void displayCurrentFolderLocation(String path) {
		if(path == null) {
			Log.e(TAG, "displayCurrentFolderLocation() : nullpointerException");
			return;
		}
		
		mTvCurrentFolder.setText(path);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Every row gets the same menu; the row is resolved later in onContextItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu_file_list, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the adapter position of the long-pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final int selectedPosition = info.position;
		
		if(mListView == null
				|| mListView.getAdapter() == null
				|| !(mListView.getAdapter() instanceof FileListAdapter)) {
			return false;
		}
		
		FileInfo fi = (FileInfo)((FileListAdapter)mListView.getAdapter()).getItem(selectedPosition);
		
		switch(item.getItemId()) {
		case R.id.context_item_show_file_info:
			showFileInfo(fi);
			break;
		case R.id.context_item_delete_file:
			requestDeleteFile(selectedPosition);
			break;
		case R.id.context_item_share_file:
			requestShareFile(fi);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds three "- label : value" lines for extension, human-readable size and modification
	 * date, the date as yyyy/MM/dd in the default time zone, and shows them in a
	 * SimpleMessageDialog.
	 */
	private void showFileInfo(FileInfo fi) {
	  StringBuilder msg = new StringBuilder();
	  
		String fileInfoFormat = String.format("- %s : %s", getString(R.string.file_info_format), CommonUtils.getFileExtension(fi.getFileName()));
		msg.append(fileInfoFormat).append("\n");
	  
		String fileInfoSize = String.format("- %s : %s", getString(R.string.file_info_size), CommonUtils.humanReadableByteCount(fi.getSize()));
		msg.append(fileInfoSize).append("\n");
		
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		long longTime = fi.getModifiedAt();
		
		String formattedDate = f.format(new Date(longTime));
		String fileInfoEtc = String.format("- %s : %s", getString(R.string.file_info_date), formattedDate);
		msg.append(fileInfoEtc);
		
		FragmentManager fm = getSupportFragmentManager();
		SimpleMessageDialog.newInstance(msg.toString()).show(fm, "");
	}
	
	/**
	 * One toast is reused, so repeated failures update its text instead of queueing new toasts.
	 */
	private Toast mToast = null;
	
	private void showToast(int res) {
		if(mToast == null) {
			mToast = Toast.makeText(FileListActivity.this, res, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(res);
		}
		mToast.show();
	}
}
