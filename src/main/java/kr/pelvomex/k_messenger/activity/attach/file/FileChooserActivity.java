/*
 * Lets the user browse folders, starting from a home directory, and check up to 10 files whose
 * URIs are returned as the activity result. The home directory comes from the home_directory
 * extra, or else the public Downloads folder. Each folder listing is read and sorted on a
 * background thread, then handed to mHandler on the main thread. The handler installs a fresh
 * adapter and enables or disables the Up button. mCurrentDirectory is the state shared by the
 * click handlers, the loader and the handler, and the result stays RESULT_CANCELED unless Done is
 * pressed with a non-empty list.
 */
package kr.pelvomex.k_messenger.activity.attach.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;

public class FileChooserActivity extends BaseActionBarChattingActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener {

	private static final String TAG = "FileChooserActivity";
	/**
	 * This is evaluated once when the class loads, not for each launch.
	 */
	private static final String DEFAULT_HOME_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	
	public static final String EXTRA_HOME_DIRECTORY = "home_directory";
	public static final String EXTRA_RESULT_SELECTED_FILE_URI_ARRAYLIST = "selected_files";
	
	private String mHomeDirectory = null;
	private String mCurrentDirectory = null;

	private TextView mTvCurrentFolder = null;
	private TextView mTvSelectedCount = null;
	private View mViewHomeAsUp = null;
	
	private ListView mListView  = null;
	private View mBtnDone = null;
	private CustomProgressDialog mProgressDialog = null;
	
	private TextView mTvTitle = null;
	private View mBtnUp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			finish();
			return;
		}

		// Back, home and the home-as-up view all report a cancel, because only onDoneClicked
		// replaces this result.
		setResult(RESULT_CANCELED);

		checkExtras(getIntent());
		setContentView(R.layout.activity_file_chooser);
		initCustomActionBar();
		init();
		// The order matters here. checkExtras sets the directories, and the action bar and init
		// create the views that getCurrentFileInfo writes to and the handler later enables.
		getCurrentFileInfo(mCurrentDirectory);
	}
	
	@Override
	protected void onResumeWithServiceBinded() {
	}
	
	private void checkExtras(Intent extras) {
		if(extras != null && extras.hasExtra(EXTRA_HOME_DIRECTORY)) {
			mHomeDirectory = extras.getStringExtra(EXTRA_HOME_DIRECTORY);
			mCurrentDirectory = mHomeDirectory;
		} else {
			mHomeDirectory = DEFAULT_HOME_DIRECTORY;
			mCurrentDirectory = mHomeDirectory;
		}
	}
	
	private void init() {
		mListView = (ListView) findViewById(R.id.lv_file_chooser_activity);
		mTvCurrentFolder = (TextView) findViewById(R.id.tv_current_position_file_chooser_activity);
		mTvSelectedCount = (TextView) findViewById(R.id.tv_selected_file_count_activity_select_file);
		mBtnDone = findViewById(R.id.btn_done_file_chooser);
		mBtnDone.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
	}
	
	private void initCustomActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflator.inflate(R.layout.actionbar_select_file, null);
		
		this.mTvTitle = (TextView) customActionBarView.findViewById(R.id.tv_title_activity_select_image);
		this.mBtnUp = customActionBarView.findViewById(R.id.ll_action_item_up_activity_select_file);
		this.mViewHomeAsUp = customActionBarView.findViewById(R.id.ll_home_as_up_indicator_activity_select_image);

		mBtnUp.setOnClickListener(this);

		getSupportActionBar().setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// The home item finishes the activity and is still passed on to super.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_action_item_up_activity_select_file:
			moveFolderHierachyUp();
			break;
		case R.id.btn_done_file_chooser:
			onDoneClicked();
			break;
		case R.id.ll_home_as_up_indicator_activity_select_image:
			finish();
			break;
		}
	}
	
	private void onDoneClicked() {
		// An empty folder, or no list, ends the activity with the RESULT_CANCELED set in onCreate.
		if (mListView == null || mListView.getCount() <= 0) {
			Log.w(TAG, "onDoneClicked() : nullpointerException");
			finish();
			return;
		} 
		FileChooserAdapter adapter = (FileChooserAdapter) mListView.getAdapter();
		// Only the currently shown adapter is asked for checked files. Checks made in a folder
		// that has since been left are not included.
		ArrayList<Uri> selectedFileUri = adapter.getCheckedFileUris();
		Intent data = new Intent();
		data.putParcelableArrayListExtra(EXTRA_RESULT_SELECTED_FILE_URI_ARRAYLIST, selectedFileUri);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The path is replaced by its parent and the listing reloads, for example
	 * /storage/emulated/0/Download becomes /storage/emulated/0. The handler disables the Up button
	 * when the new path has no parent.
	 */
	private void moveFolderHierachyUp() {
		File currentFile = new File(mCurrentDirectory);
		String parentPath = currentFile.getParent();
		mCurrentDirectory = parentPath;
		getCurrentFileInfo(mCurrentDirectory);
	}
	
	/**
	 * "/" has no parent, so this returns false and the Up button is disabled at the filesystem
	 * root.
	 */
	private boolean canGoUp(String path) {
		File currentFile = new File(path);
		String parentPath = currentFile.getParent();
		return parentPath != null;
	}

	/**
	 * A null path falls back to the home directory for listing. The selected count resets to 0
	 * because the handler builds a new adapter with nothing checked. The progress dialog cannot be
	 * cancelled, and it stays up until the handler hides it.
	 */
	private void getCurrentFileInfo(String path) {
		if (path == null) {
			Log.e(TAG, "getCurrentFileInfo : nullpointerException");
			path = mHomeDirectory;
		}
		
		displayCurrentFolderLocation(path);
		invalidateSelectedCount(0);
		showProgress();
	
		final String directory = path;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
				try {
					File sd = new File(directory);
					// A directory that is missing, or that listFiles cannot read, produces an
					// empty list rather than an error.
					if (sd.exists()) {
						File[] files = sd.listFiles();
						if (files != null) {
							for (File file: files) {
								FileInfo info = new FileInfo();
								info.setModifiedAt(file.lastModified());
								info.setFileName(file.getName());
								// Anything that is not a regular file is treated as a folder, so
								// it opens on click instead of being checked.
								info.setIsFolder(file.isFile() ? false : true);
								info.setPath(file.getPath());
								info.setSize((long) file.length());
								fileInfos.add(info);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// sort item: folders first by name, then files newest first
				if (fileInfos.size() > 0) {
					Collections.sort(fileInfos, new Comparator<FileInfo>() {

						@Override
						public int compare(FileInfo lhs, FileInfo rhs) {
							if (!lhs.isFolder() && !rhs.isFolder()) { 
								if (lhs.getModifiedAt() == rhs.getModifiedAt()) {
									return 0;
								} else if (lhs.getModifiedAt() > rhs.getModifiedAt()) {
									return -1;
								} else if (lhs.getModifiedAt() < rhs.getModifiedAt()) {
									return 1;
								} else {
									return 0;
								}
							} else if (lhs.isFolder() && rhs.isFolder()){
								// The names are compared case-sensitively, so a folder named "Zip"
								// sorts before one named "apps".
								return lhs.getFileName().compareTo(rhs.getFileName());
							} else if (lhs.isFolder()) {
								return -1;
							} else {
								return 1;
							}

						}
					});

				}

				// The list is sent to the main thread. mHandler is built in a field initializer,
				// so it uses the looper of the thread that created the activity.
				Message msg = mHandler.obtainMessage(0);
				msg.obj = fileInfos;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The progress dialog is hidden for every result, including an empty or failed
			// listing.
			hideProgress();
			@SuppressWarnings("unchecked")
			ArrayList<FileInfo> fileInfos =  (ArrayList<FileInfo>) msg.obj;
			FileChooserAdapter adapter =  new FileChooserAdapter(FileChooserActivity.this, fileInfos);
			mListView.setAdapter(adapter);

			if (canGoUp(mCurrentDirectory) == true) {
				mBtnUp.setEnabled(true);
			} else { 
				mBtnUp.setEnabled(false);
			}
			return false;
		}
	});
	
	
	
	private void showProgress() {
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			// Each show uses a new dialog unless one is already showing. hideProgress then
			// dismisses whichever instance is current.
			mProgressDialog = new CustomProgressDialog(this);
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	private void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	
	/**
	 * Click Adapter Item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileChooserAdapter adapter = (FileChooserAdapter) parent.getAdapter();
		// Clicking a folder moves into it and discards the current checks. Clicking a file toggles
		// its check.
		FileInfo info = (FileInfo) adapter.getItem(position);

		if (info.isFolder() == true) {
			// is folder
			mCurrentDirectory = info.getPath();
			getCurrentFileInfo(mCurrentDirectory);
		} else {
			// is file
			adapter.toggleItemChecked(view, position);
			int checkedItemCount = adapter.getCheckedItemCount();
			// The 11th check is undone by toggling the same item again and showing a toast, so the
			// displayed count stays at 10.
			if (checkedItemCount > 10) {
				DialogManager.showSimpleToast(this, getString(R.string.toast_msg_maxmimum_select_file_exceed, 10));
				adapter.toggleItemChecked(view, position);
			} else {
				invalidateSelectedCount(checkedItemCount);				
			}
		}
	}
	
	private void displayCurrentFolderLocation(String currentfolder) {
		if (currentfolder == null) {
			Log.e(TAG, "displayCurrentFolderLocation() : nullpointerException");
			return;
		}
		mTvCurrentFolder.setText(currentfolder);
	}

	/**
	 * The text view shows the raw number of checked files in the current folder.
	 */
	private void invalidateSelectedCount(int count) {
		if (mTvSelectedCount == null) {
			Log.e(TAG, "invalidateSelectedCount() : nullpointerException");
			return;
		}
		mTvSelectedCount.setText(String.valueOf(count));
	}
}
