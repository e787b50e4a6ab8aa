/*
 * Shows a swipeable pager of the image attachments in one chat room and lets the user delete,
 * share, inspect or save the image on screen. Intent extras give the starting chat id and room id.
 * Once the service is bound, requestGetFileList reads the room's file chats from the database and
 * keeps only images in a map keyed by chat id. It hands that map through mHandlerLoadImageInfos,
 * which builds the pager adapter at the starting position. mCurrentViewingChatId is the state that
 * the delete, share, info and save actions read; onPageSelected updates it, then
 * checkAndDimBottomButtons shows or hides the bottom buttons by where the file lies on disk and
 * whether it has expired. Saving copies the cached file on a worker thread, then posts back to the
 * main thread to run a media scan and refresh the buttons.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatImageUtils;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * Acts as its own click, page-change and fragment listener, so the pager and bottom buttons call
 * straight back into its methods.
 */
public class ImageFileViewerActivity extends
		BaseActionBarChattingActivity implements View.OnClickListener,
		ImageFragment.OnFragmentInteractionListener, ViewPager.OnPageChangeListener {
	private static final String TAG = "ImageFileViewerActivity";

	/**
	 * Intent extra key; when it is absent, checkExtras defaults swiping to true, and init passes
	 * the value to the pager's paging switch.
	 */
	public static final String EXTRA_ENABLE_SWIPE_BOOLEAN = "enable_swipe";

	private static final int FILE_TALKLOG_LIMIT = 100;
	private ImageFileViewPager mPager = null;
	private View mViewHomeAsUp = null;
	private View mVGestureTutorial = null;
	private CustomProgressDialog mProgressDialog = null;
	private View mBtnDeleteFile = null;
	private View mBtnShareFile = null;
	private View mBtnViewFileInfo = null;
	private View mBtnSaveSDCard = null;
	/**
	 * -1 means no chat id was read; checkExtras sets it from the intent, and onPageSelected
	 * replaces it with the chat id of each page the user lands on.
	 */
	private long mCurrentViewingChatId = -1;
	private long mRoomId = -1;
	/**
	 * Index of the starting chat in the image list, found in requestGetFileList and applied once
	 * the adapter is set.
	 */
	private int mViewingPosition = 0;
	private boolean mIsSwipeEnable = false;
	/**
	 * Keyed by chat id in insertion order, which becomes the page order; it is kept across
	 * resumes, and a re-put chat id keeps its first position because LinkedHashMap does not
	 * reorder on re-insert.
	 */
	private LinkedHashMap<Long, ChatData> chatDataMap;
	private RelativeLayout rlFileInfoContainer;
	private View mllBottomContainer;
	/**
	 * Taken from the chat message's own stored room, not the room_id extra, and used only to look
	 * up roomType for the secret-room check.
	 */
	private long roomId;
	private int roomType;

	/**
	 * Created without a Looper argument on the activity's thread, so callbacks run on the main
	 * thread; a message with what -1 carries the filtered map and installs a new adapter.
	 */
	private Handler mHandlerLoadImageInfos = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			// Drops work that arrives after finish, so no adapter is built on a closing activity.
			if (ImageFileViewerActivity.this.isFinishing()) { return false; }

			if (message.what == -1) {
				LinkedHashMap<Long, ChatData> chatDataMap = (LinkedHashMap<Long, ChatData>) message.obj;
				// The adapter gets a list copy of the map values, so its page indices match the
				// ones used to compute mViewingPosition.
				ImageFileViewerAdapter adapter = new ImageFileViewerAdapter(ImageFileViewerActivity.this,
						new ArrayList<>(chatDataMap.values()), getSupportFragmentManager());
				mPager.setAdapter(adapter);
				mPager.setCurrentItem(mViewingPosition);
				// Must follow setAdapter, because checkAndDimBottomButtons shows a not-enough-data
				// toast and returns when the pager has no adapter.
				checkAndDimBottomButtons();
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity, such as after a rotation or process restore, finishes at once
		// instead of rebuilding its state.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		// Extras are read before init because init looks up the room type from
		// mCurrentViewingChatId.
		checkExtras(getIntent());
		setContentView(R.layout.activity_image_file_viewer);
		initCustomActionBar();
		init();
		Log.d("TAG", "onCreate (line 99): ");
	}

	/**
	 * Runs once the base activity has its service bound; the image list is reloaded on each such
	 * call, and only when a positive room id came in the intent.
	 */
	@Override
	protected void onResumeWithServiceBinded() {
		if (mRoomId > 0) {
			requestGetFileList(mRoomId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* =================== internal methods ===================== */
	private boolean checkExtras(Intent intent) {
		// Returns false when a required extra is missing or chat_id is -1, leaving the fields at
		// their -1 defaults; with no room id, mRoomId stays -1 and no list is ever requested.
		if (intent == null || !intent.hasExtra("chat_id")) {
			Log.e(TAG, "checkExtras() : chatId is empty");
			return false;
		}

		if (intent == null || !intent.hasExtra("room_id")) {
			Log.e(TAG, "checkExtras() : roomId is empty");
			return false;
		}

		mIsSwipeEnable = intent.getBooleanExtra(EXTRA_ENABLE_SWIPE_BOOLEAN,
				true);
		mRoomId = intent.getLongExtra("room_id", -1);
		mCurrentViewingChatId = intent.getLongExtra("chat_id", -1);

		if (-1 == mCurrentViewingChatId) {
			Log.e(TAG,
					"checkExtras() : invalid extra #2 (null or empty)");
			return false;
		}

		return true;
	}

	/**
	 * Its value follows the page selected last, not the page the viewer opened on.
	 */
	public long getCurrentViewingChatId() {
		return mCurrentViewingChatId;
	}

	/**
	 * Binds the pager and bottom buttons and hides Share in secret rooms; it must run after
	 * setContentView so the views exist.
	 */
	private void init() {
		mVGestureTutorial = findViewById(R.id.v_gesture_tutorial_activity_view_image);

		mPager = (ImageFileViewPager) findViewById(R.id.pager_image_viewer);
		mPager.setOnPageChangeListener(this);
		mPager.setPagingEnabled(mIsSwipeEnable);

		mBtnDeleteFile = findViewById(R.id.ll_delete_activity_view_image);
		mBtnShareFile = findViewById(R.id.ll_share_activity_view_image);
		mBtnViewFileInfo = findViewById(R.id.ll_info_activity_view_image);
		mBtnSaveSDCard = findViewById(R.id.ll_save_activity_view_image);
		mBtnDeleteFile.setOnClickListener(this);
		mBtnShareFile.setOnClickListener(this);
		mBtnViewFileInfo.setOnClickListener(this);
		mBtnSaveSDCard.setOnClickListener(this);

		mllBottomContainer = findViewById(R.id.ll_bottom_container_activity_view_image);
		roomId = ChatMsgDataHandler.getRoomId(this, mCurrentViewingChatId);
		roomType = ChatRoomDataHandler.getRoomType(this, roomId);
		if ( ChatUtils.isSecretRoom(roomType)){
			mBtnShareFile.setVisibility(View.GONE);
		}
	}


	/**
	 * Fills and shows the info panel. Format comes from the name's extension, size from the
	 * message length, resolution from the image file, sender from the chat id, and date from the
	 * file's last-modified time. The panel views are looked up, and the close icon wired, only on
	 * first use.
	 */
	private void showFileInfo(long chatId, FileMsg fileMsg, String filePath){
		if (rlFileInfoContainer == null) {
			rlFileInfoContainer = (RelativeLayout) findViewById(R.id.rl_file_info_container);
			ImageView ivClose = (ImageView) rlFileInfoContainer.findViewById(R.id.iv_file_info_close);
			ivClose.setOnClickListener(this);
		}
			ImageSize imgSize = ChatImageUtils.getImageSize(filePath);
			String type = String.format("- %s : %s", getString(R.string.file_info_format), CommonUtils.getFileExtension(fileMsg.getName()));
			String size = String.format("- %s : %s", getString(R.string.file_info_size), CommonUtils.humanReadableByteCount(fileMsg.getLength()));
			String resolution = String.format("- %s : %dx%d", getString(R.string.file_info_resolution), imgSize.getWidth(), imgSize.getHeight());
			String sender = String.format("- %s : %s", getString(R.string.file_info_sender), FileViewerUtils.getSenderNameByChatId(chatId));
			long milliseconds = new File(filePath).lastModified();
			// Four-digit year, month and day separated by slashes, in the device's default locale
			// and time zone.
			String dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date(milliseconds));
			String date = String.format("- %s : %s", getString(R.string.file_info_date), dateString);

			TextView tvFileInfoType = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_format);
			TextView tvFileInfoSize = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_size);
			TextView tvFileInfoResolution = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_resolutioon);
			TextView tvFileInfoSender = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_sender);
			TextView tvFileInfoDate = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_date);
			tvFileInfoType.setText(type);
			tvFileInfoSize.setText(size);
			tvFileInfoResolution.setText(resolution);
			// The sender line is hidden when no name is found for the chat, so the panel shows no
			// dangling label.
			if (Strings.isNullOrEmpty(FileViewerUtils.getSenderNameByChatId(chatId))){
				tvFileInfoSender.setVisibility(View.GONE);
			}else {
				tvFileInfoSender.setVisibility(View.VISIBLE);
				tvFileInfoSender.setText(sender);
			}
			tvFileInfoDate.setText(date);

		rlFileInfoContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing when the panel was never shown, because the container is only looked up in
	 * showFileInfo.
	 */
	private void hideFileInfo(){
		if ( rlFileInfoContainer != null){
			rlFileInfoContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the standard action bar with a custom view whose home area finishes the activity
	 * through onClick; setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears the home, title and
	 * logo flags set just above.
	 */
	private void initCustomActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_view_image, null);
		mViewHomeAsUp = v
				.findViewById(R.id.ll_home_as_up_indicator_activity_view_image);
		mViewHomeAsUp.setOnClickListener(this);
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		// -1 for width and height is MATCH_PARENT, so the custom view fills the bar.
		getSupportActionBar().setCustomView(v,
				new ActionBar.LayoutParams(-1, -1));
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; iv_file_info_close is the close icon inside the file info panel.
		switch (v.getId()) {
			case R.id.ll_home_as_up_indicator_activity_view_image:
				finish();
				break;
			case R.id.ll_delete_activity_view_image:
				deleteCurrentViewingImage();
				break;
			case R.id.ll_share_activity_view_image:
				shareCurrentViewingImage();
				break;
			case R.id.ll_info_activity_view_image:
				showFileInfoOfCurrentImage();
				break;
			case R.id.ll_save_activity_view_image:
				saveImageIntoSDCard();
				break;
			case R.id.iv_file_info_close:
				hideFileInfo();
				break;
		}
	}

	/**
	 * Hides the chat in the database, then deletes the image file from the cache or file box
	 * folder if it lies inside one of them, and closes the viewer whatever the outcome.
	 */
	private void deleteCurrentViewingImage() {
		if (mPager == null) {
			Log.e(TAG,
					"deleteCurrentViewingImage() : nullpointerException");
			return;
		}

		// 사용자 관점의 삭제 (비지블리티 수정)
		ChatMsgDataHandler.updateChatMsgVisibility(this, getCurrentViewingChatId(), false);

		// 디스크에서 제거
		int curItemPos = mPager.getCurrentItem();
		ImageFileViewerAdapter adapter = (ImageFileViewerAdapter) mPager.getAdapter();
		ImageFragment currentImageFragment = (ImageFragment) adapter.getItem(curItemPos);
		if (currentImageFragment == null) {
			Log.e(TAG,
					"deleteCurrentViewingImage() : adapter.getItem : "
							+ "indexOutOfException. adapter.getCount:"
							+ adapter.getCount() + ", curItemPos:"
							+ curItemPos);
		}

		FileMsg fileMsg = currentImageFragment.getFileMsg();

		// The cache copy is preferred; the file box copy is tried only when the cache has none.
		File f = CommonUtils.hasFileInCacheDirectory(getCurrentViewingChatId(), fileMsg.getName());
		if (f == null)
			f = CommonUtils.hasFileInFileBoxDirectory(getCurrentViewingChatId(), fileMsg.getName());
		// The canonical-path check keeps the delete inside the two app folders even if the stored
		// name holds path parts such as ../.
		if (f == null || !f.exists() || !(isInDirectory(FileDWorker.COOLCHAT_CACHE_PATH, f)
				|| isInDirectory(FileDWorker.COOLCHAT_FILE_PATH, f))) {
			Log.e(TAG,
					"deleteCurrentViewingImage() : nullpointerException#2");
		} else {
			boolean isDeleteSucc = f.delete();
			Log.i(TAG, "delete success : " + isDeleteSucc);
		}
		// Closes the viewer even when no file was removed, since the chat is already hidden.
		finish();
	}

	/**
	 * Prefers the file at the chat's original URI. Otherwise it builds chat id + "_CoolchatFile_"
	 * + name under COOLCHAT_FILE_PATH, so chat 42 with photo.jpg gives 42_CoolchatFile_photo.jpg.
	 */
	private void shareCurrentViewingImage() {
		if (mPager == null) {
			Log.e(TAG, "shareCurrentViewingImage() : nullpointerException");
			return;
		}

		int curItemPos = mPager.getCurrentItem();
		ImageFileViewerAdapter adapter = (ImageFileViewerAdapter) mPager
				.getAdapter();
		ImageFragment currentImageFragment = (ImageFragment) adapter
				.getItem(curItemPos);

		if (currentImageFragment == null) {
			Log.e(TAG,
					"shareCurrentViewingImage() : adapter.getItem : "
							+ "indexOutOfException. adapter.getCount:"
							+ adapter.getCount() + ", curItemPos:"
							+ curItemPos);
		}

		// check data file
		File fileMsg;
		String uri = ChatMsgDataHandler.getOriginUri(this, mCurrentViewingChatId);
		fileMsg = CommonUtils.hasFileInOriginUri( uri);
		if (fileMsg == null || !fileMsg.exists()) {
			FileMsg mFileMsgObj = currentImageFragment.getFileMsg();
			StringBuilder sbDestFileName;
			sbDestFileName = new StringBuilder(FileDWorker.COOLCHAT_FILE_PATH)
					.append(String.format("%d%s%s", getCurrentViewingChatId(),
							"_CoolchatFile_", mFileMsgObj.getName()));
			fileMsg = new File(sbDestFileName.toString());
			// Rejects names that would resolve outside the file box folder.
			if (!isInDirectory(FileDWorker.COOLCHAT_FILE_PATH, fileMsg)) {
				Log.e(TAG, "shareCurrentViewingImage() : invalid file name");
				return;
			}
		}

		// mime type에 맞는 앱 연결
		String mime = null;
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String ext = CommonUtils.getFileExtension(fileMsg.getName());
		// The MIME type comes from the extension; for an unknown extension the lookup returns null
		// and the intent is sent with a null type.
		mime = mimeTypeMap.getMimeTypeFromExtension(ext);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType(mime);
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileMsg));
		// When no app handles ACTION_SEND, startActivity throws and the user gets a toast instead
		// of a crash.
		try {
			startActivity(share);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.cannot_share_file_support_app_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the info panel for the current image, or only logs an error when no local copy of the
	 * file is found.
	 */
	private void showFileInfoOfCurrentImage() {
		if (mPager == null) {
			Log.e(TAG, "dshowFileInfoOfCurrentImage() : nullpointerException");
			return;
		}

		int curItemPos = mPager.getCurrentItem();
		ImageFileViewerAdapter adapter = (ImageFileViewerAdapter) mPager.getAdapter();
		ImageFragment currentImageFragment = (ImageFragment) adapter.getItem(curItemPos);
		if (currentImageFragment == null) {
			Log.e(TAG, "showFileInfoOfCurrentImage() : adapter.getItem : indexOutOfException. adapter.getCount:" + adapter.getCount() + ", curItemPos:" + curItemPos);
		}

		FileMsg fileMsg = currentImageFragment.getFileMsg();
		if (fileMsg == null) {
			Log.e(TAG, "showFileInfoOfCurrentImage (line 260): error fileMsg");
			return;
		}

		long chatId = getCurrentViewingChatId();
		String filePath = null;
		// Checks three places and keeps the last hit, so the original URI wins over the file box,
		// which wins over the cache; a file in both the cache and the file box shows the file box
		// path.
		File file = CommonUtils.hasFileInCacheDirectory(chatId, fileMsg.getName());
		if ( file != null )
			filePath = file.getPath();
		file = CommonUtils.hasFileInFileBoxDirectory(chatId, fileMsg.getName());
		if ( file != null)
			filePath = file.getPath();
		String uri = ChatMsgDataHandler.getOriginUri(this, chatId);
		file = CommonUtils.hasFileInOriginUri(uri);
		if ( file != null)
			filePath = file.getPath();

		if (filePath!=null)
			showFileInfo(chatId, fileMsg, filePath);
		else
			Log.e(TAG, "showFileInfoOfCurrentImage (line 358): Cannot find file path");
	}

	@Override
	public void onBackPressed() {
		// 10.서버로 Down 스레드 (FileDService)에 중지신호를 전달
		FileDService.getInstance().cancel(getCurrentViewingChatId(), FileDWorker.DOWNLOAD);
		// 11.프로그레스 다이얼로그 닫기
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		super.onBackPressed();
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {

	}

	/**
	 * Keeps mCurrentViewingChatId in step with the page, since the action buttons read the chat id
	 * rather than the page index.
	 */
	@Override
	public void onPageSelected(int i) {
		Log.v(TAG, "onPageSelected() : i = " + i);

		ImageFileViewerAdapter adapter = (ImageFileViewerAdapter) mPager.getAdapter();
		ChatData viewingInfo = adapter.getImageFileViewingInfo(i);
		mCurrentViewingChatId = viewingInfo.getChatId();
		checkAndDimBottomButtons();
	}

	/**
	 * The full-size image is requested only once scrolling settles, so swiping past pages does not
	 * start a request for each one.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		Log.d(TAG, "onPageScrollStateChanged (line 627): state = " + state);
		switch (state) {
			case ViewPager.SCROLL_STATE_IDLE: {
				ImageFileViewerAdapter viewerAdapter = (ImageFileViewerAdapter) mPager.getAdapter();
				ImageFragment curFragment = (ImageFragment) viewerAdapter.getFragment(mPager.getCurrentItem());
				// Skips the request when the adapter returns no fragment for the current position.
				if (curFragment != null)
					curFragment.preDownloadFullImage(true);
				break;
			}
		}
	}

	/**
	 * Filters the room's file chats down to those whose parsed file name has the image type, then
	 * queues the result on the handler, so the pager is built on a later main-loop turn.
	 */
	private void requestGetFileList(long roomId) {
		ArrayList<ChatData> allFilesInRoom = ChatMsgDataHandler.getAllFileChatDataList(this, roomId);
		if ( chatDataMap == null )
			chatDataMap = new LinkedHashMap<>();

		for( ChatData cd : allFilesInRoom){
			FileMsg fileMsg = ChatUtils.parseToFileMsg(cd.getMsg());
			if ( CommonUtils.getFileType(fileMsg.getName()) == CoolchatDef.FILE_TYPE.IMAGE) {
				chatDataMap.put(cd.getChatId(), cd);
			}
		}

		// Finds the starting page: for chats 7, 9 and 12 with chat 9 being viewed,
		// mViewingPosition becomes 1. If the id is absent, the previous position is kept.
		List<ChatData> values = new ArrayList<>(chatDataMap.values());
		for (int i = 0; i < values.size(); i++) {
			ChatData aChatData = values.get(i);
			if (mCurrentViewingChatId == aChatData.getChatId())
				mViewingPosition = i;
		}
		Message msg = mHandlerLoadImageInfos.obtainMessage(-1);
		// Passes the live map, not a copy; the handler copies its values into the new adapter.
		msg.obj = chatDataMap;
		mHandlerLoadImageInfos.sendMessage(msg);
	}

	/**
	 * Expired files hide Save, Share and Info and return before the bar is shown. A file in the
	 * file box or at the original URI shows Info and, outside secret rooms, Share, and hides Save.
	 * An image with neither shows only Save. The delete button is never changed here.
	 */
	private void checkAndDimBottomButtons() {
		if (mPager == null) {
			Log.e(TAG,
					"checkAndDImBottomButtons() : nullpointerException");
			return;
		}

		int curItemPos = mPager.getCurrentItem();
		ImageFileViewerAdapter adapter = (ImageFileViewerAdapter) mPager.getAdapter();
		if (adapter == null) {
			DialogManager.showSimpleToast(this,
					getString(R.string.toast_msg_error_not_enough_data));
			return;
		}

		ImageFragment currentImageFragment = (ImageFragment) adapter.getItem(curItemPos);
		if (currentImageFragment == null) {
			Log.e(TAG,
					"checkAndDimBottomButtons() : adapter.getItem : "
							+ "indexOutOfException. adapter.getCount:"
							+ adapter.getCount() + ", curItemPos:"
							+ curItemPos);
			return;
		}

		FileMsg fileMsg = currentImageFragment.getFileMsg();
		if (fileMsg == null) {
			Log.e(TAG, "showFileInfoOfCurrentImage : error fileMsg");
			return;
		}

		long curChatId = getCurrentViewingChatId();
		File file = CommonUtils.hasFileInFileBoxDirectory(curChatId, fileMsg.getName());
		if (file != null)
			Log.e(TAG, "checkAndDImBottomButtons() : hasFileInFileBoxDirectory : "
					+ file.getName());

		boolean isDataFileInUri = false;
		String uri = ChatMsgDataHandler.getOriginUri(this, curChatId);
		File fileInOriginUri = CommonUtils.hasFileInOriginUri(uri);
		if (fileInOriginUri != null)
			isDataFileInUri = true;
		long createAt = ChatMsgDataHandler.getCreateAt(this, curChatId);
		// Expiry is judged from the chat's creation time stored in the database.
		if ( CommonUtils.isExpiredFile(new Date(createAt))){
			mBtnSaveSDCard.setVisibility(View.GONE);
			mBtnShareFile.setVisibility(View.GONE);
			mBtnViewFileInfo.setVisibility(View.GONE);
			return;
		}

		if (file != null) {
			mBtnSaveSDCard.setVisibility(View.GONE);
			// Share is not turned on in a secret room, matching init, which hid it there.
			if (!ChatUtils.isSecretRoom(roomType))
				mBtnShareFile.setVisibility(View.VISIBLE);
			mBtnViewFileInfo.setVisibility(View.VISIBLE);
		} else if (isDataFileInUri) {
			// 2. 원본 directory
			mBtnSaveSDCard.setVisibility(View.GONE);
			if (!ChatUtils.isSecretRoom(roomType))
				mBtnShareFile.setVisibility(View.VISIBLE);
			mBtnViewFileInfo.setVisibility(View.VISIBLE);
		} else {
			// 3. 미다운로드 상태
			mBtnSaveSDCard.setVisibility(View.VISIBLE);
			mBtnShareFile.setVisibility(View.GONE);
			mBtnViewFileInfo.setVisibility(View.GONE);
		}

		// The bottom bar is revealed on every path that passes the checks above.
		if (mllBottomContainer.getVisibility() == View.GONE)
			mllBottomContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the cached image, stored as chat id + "_CoolchatFile_" + the name from
	 * getFileNameReversedExtension, into the file box as chat id + "_CoolchatFile_" + the original
	 * name.
	 */
	private void saveImageIntoSDCard() {
		if (mPager == null) {
			Log.e(TAG, "saveImageIntoSDCard() : nullpointerException");
			return;
		}

		int curItemPos = mPager.getCurrentItem();
		ImageFileViewerAdapter adapter = (ImageFileViewerAdapter) mPager.getAdapter();
		ImageFragment currentImageFragment = (ImageFragment) adapter.getItem(curItemPos);
		if (currentImageFragment == null) {
			Log.e(TAG, "saveImageIntoSDCard() : adapter.getItem : indexOutOfException. adapter.getCount:" + adapter.getCount() + ", curItemPos:" + curItemPos);
		}

		FileMsg fileMsg = currentImageFragment.getFileMsg();
		if (fileMsg == null) {
			Log.e(TAG, "saveImageIntoSDCard : error fileMsg");
			return;
		}

		long curChatId = getCurrentViewingChatId();
		String fileFormatName = CommonUtils.getFileNameReversedExtension(fileMsg.getName());
		StringBuilder sbSrcFileName = new StringBuilder(FileDWorker.COOLCHAT_CACHE_PATH).append(String.format("%d%s%s", curChatId, "_CoolchatFile_", fileFormatName));
		File srcFile = new File(sbSrcFileName.toString());

		// Both paths are checked to stay inside their folders, and the source must exist, before
		// any copying starts.
		if (!isInDirectory(FileDWorker.COOLCHAT_CACHE_PATH, srcFile)) {
			Log.e(TAG, "saveImageIntoSDCard() : invalid file name");
			return;
		}

		if (!srcFile.exists()) {
			Log.e(TAG, "saveImageIntoSDCard() : file not found");
			return;
		}

		StringBuilder sbDestFileName = new StringBuilder(FileDWorker.COOLCHAT_FILE_PATH).append(String.format("%d%s%s", curChatId, "_CoolchatFile_", fileMsg.getName()));

		File destFile = new File(sbDestFileName.toString());
		if (!isInDirectory(FileDWorker.COOLCHAT_FILE_PATH, destFile)) {
			Log.e(TAG, "saveImageIntoSDCard() : invalid file name");
			return;
		}
		// 캐시 파일을 저장 경로로 복사한 뒤 미디어 스캔, 하단 버튼 갱신
		new Thread(new Runnable() {
			public void run() {
				// The copy runs off the main thread; copied stays false if it throws, which skips
				// the scan but still refreshes the buttons.
				boolean copied = false;
				try {
					CommonUtils.copyFileUsingFileChannels(srcFile, destFile);
					copied = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean scan = copied;
				// Posts back through the main-thread handler because views and the scanner
				// connection are touched there; isFinishing covers an activity closed during the
				// copy.
				mHandlerLoadImageInfos.post(new Runnable() {
					@Override
					public void run() {
						if (isFinishing())
							return;
						if (scan)
							triggerMediaScan(destFile.getAbsolutePath());
						checkAndDimBottomButtons();
					}
				});
			}
		}).start();
	}

	/**
	 * Resolves both paths canonically, so ../ parts and symlinks are followed. A separator is
	 * appended to the folder so that /data/app does not match a sibling such as /data/app2. Any
	 * IOException counts as outside.
	 */
	private static boolean isInDirectory(String dirPath, File file) {
		try {
			String dir = new File(dirPath).getCanonicalPath();
			if (!dir.endsWith(File.separator))
				dir = dir + File.separator;
			return file.getCanonicalPath().startsWith(dir);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		// Disconnects a scan still in progress so the media scanner connection is not held after
		// the activity is gone.
		if (mScanConnection != null && mScanConnection.isConnected()) {
			mScanConnection.disconnect();
		}
		super.onDestroy();
	}

	private ProgressDialog mPrg = null;
	private MyScannerConnection mScanConnection = null;

	/**
	 * Drops any earlier connection before making a new one, so only one scan path is pending; the
	 * scan itself starts in mScanClient once the connection reports connected.
	 */
	private void triggerMediaScan(String path) {
		if (path == null) {
			Log.e(TAG, "triggerMediaScan() : nullpointerException");
			return;
		}

		if (mScanConnection != null) {
			if (mScanConnection.isConnected()) {
				mScanConnection.disconnect();
			}

			mScanConnection = null;
		}

		mScanConnection = new MyScannerConnection(this, mScanClient, path);
		mScanConnection.connect();
	}

	/**
	 * Carries the path to scan so the client callback can read it back from mScanConnection.
	 */
	class MyScannerConnection extends MediaScannerConnection {
		String mPath;

		public MyScannerConnection(Context context,
								   MediaScannerConnectionClient client, String path) {
			super(context, client);
			mPath = path;
		}
	}

	/**
	 * scanFile gets a null MIME type, letting the scanner infer it from the extension; any
	 * exception is only printed.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient mScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		@Override
		public void onMediaScannerConnected() {
			Log.v("MediaScannerConnection", "onMediaScannerConnected()");
			try {
				mScanConnection.scanFile(mScanConnection.mPath, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {

			Log.v("MediaScannerConnection", "onScanCompleted() : s = " + path
					+ "  |  uri : " + uri);
		}
	};
}
