/*
 * Shows one chat image attachment in a zoomable view and manages fetching the full-size file. The
 * flow starts in onViewCreated. It displays the cached thumbnail, or a placeholder while the
 * thumbnail is requested. When that display completes, preDownloadFullImage decides whether to
 * show an existing full file, start a download, or show the download button. Download progress,
 * finish, cancel and error arrive as app broadcasts. mDownloadReceiver filters them by chat id and
 * relays them to mDownLoadFinishHandler. A finished path goes to showFullImage, which decodes on a
 * worker thread and posts to mDecodeHandler to show a bitmap or a GIF. onAttach must run before
 * onCreate, because onCreate uses mContext to resolve roomId.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.Date;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.GifMovieView;
import kr.pelvomex.k_messenger.util.ImageUtils;
import kr.pelvomex.k_messenger.util.NetworkUtil;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ImageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ImageFragment extends Fragment {
	private static final String TAG = "ImageFragment";

	/**
	 * Argument key for the ChatData parcel. Saved state uses the separate keys "fileMsg" and
	 * "chatData", written in onSaveInstanceState.
	 */
	private static final String BUNDLE_KEY_FILE_MSG = "file_msg";
	private static final String EXTRA_INDEX = "extra_index";
	/**
	 * Extra name for the local file path. finishFileDownload puts it in the finish broadcast and
	 * mDownloadReceiver reads it back.
	 */
	private static final String EXTRA_DOWNLOAD_FILE_PATH = "filePath";

	private Context mContext;
	/**
	 * mData is the chat message, and mFileMsg is parsed from its body. Both must be set before
	 * onViewCreated, which reads mFileMsg's length without a null check.
	 */
	private ChatData mData = null;
	private FileMsg mFileMsg = null;
	/**
	 * Set true by progress broadcasts and false by finish, cancel or error broadcasts for this
	 * chat. The download button reads it to choose between cancelling and starting.
	 */
	private boolean isDownloading = false;
	/**
	 * Last value passed to preDownloadFullImage. It gates automatic download and whether a decoded
	 * GIF starts playing.
	 */
	private boolean isSelected;

	/**
	 * Resolved in onCreate from the chat id. It stays 0 when mData is null at that point.
	 */
	private long roomId;

	/**
	 * States accepted by setDownloadViewState for the download button's icon and label.
	 */
	private static final int STATE_SUSPEND = 0;
	private static final int STATE_DOWNLOADING = 1;

	/**
	 * an interval of msg limit: auto download Image file up to 2MB under mobile
	 * network (WIFI mode : all of images are auto downloaded)
	 */
	private static final int LIMIT_AUTO_DOWNLOAD = 2 * 1024 * 1024;

	/**
	 * Pager position from the arguments, used in log messages.
	 */
	private int index;

	private ImageView mImageView = null;
	private GifMovieView mGifMovieView = null;
	private CircularProgressBar mProgressView = null;
	private View mExpiredView = null;
	private View mDownloadContainer = null;
	private LinearLayout mDownloadButton = null;
	private TextView mImageSize;
	private TextView mDownloadDesc;
	private ImageView mDownloadIcon;

	private PhotoViewAttacher mPhotoViewAttacher = null;

	private boolean isGifDrawed = false;

	private OnFragmentInteractionListener mListener;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ImageFragment.
	 */
	public static ImageFragment newInstance(ChatData data, int index) {
		Log.i("Debug", "newInstance()");
		ImageFragment fragment = new ImageFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_INDEX, index);
		args.putParcelable(BUNDLE_KEY_FILE_MSG, data);
		fragment.setArguments(args);
		// Also sets the fields directly so they are usable at once. After the system recreates the
		// fragment, they come back from the saved state instead.
		fragment.setData(data);
		return fragment;
	}

	public void setData(ChatData data) {
		mData = data;
		// Parses the message text into a FileMsg, so data must be non-null.
		mFileMsg = ChatUtils.parseToFileMsg(mData.getMsg());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so that onCreate can restore both parcels when the framework rebuilds this
		// fragment through the empty constructor without calling setData.
		outState.putParcelable("fileMsg", mFileMsg);
		outState.putParcelable("chatData", mData);
		super.onSaveInstanceState(outState);
	}

	public ImageFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity context) {
		// Stored before super.onAttach because onCreate, getExistFile and the decode thread all
		// rely on this activity context.
		mContext = context;

		Log.i(TAG, "onAttach() : " + index);
		super.onAttach(context);
		try {
			// The host activity must implement the listener. Otherwise attaching fails with a
			// ClassCastException that names the activity.
			mListener = (OnFragmentInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
			        + " must implement OnFragmentInteractionListener");
		}

		try {
			// Listens for every download broadcast in the app. Each fragment in the pager receives
			// all of them and keeps only those whose chat id matches its own. A registration
			// failure is logged, and attaching still completes.
			IntentFilter filter = new IntentFilter();
			filter.addAction("kr.pelvomex.k_messenger.onDownloadFinish");
			filter.addAction("kr.pelvomex.k_messenger.onDownloadProgress");
			filter.addAction("kr.pelvomex.k_messenger.onDownloadCanceled");
			filter.addAction("kr.pelvomex.k_messenger.onError");
			getActivity().registerReceiver(mDownloadReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FileMsg getFileMsg() {
		return mFileMsg;
	}

	@Override
	public void onDetach() {
		Log.i(TAG, "onDetach() : " + index);
		super.onDetach();
		hideProgress();

		mListener = null;

		try {
			// Unregisters through mContext, which is the same activity the receiver was registered
			// on. A failure, such as the receiver never having been registered, is only logged.
			mContext.unregisterReceiver(mDownloadReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored parcels replace anything set through setData. This is how a recreated fragment
		// regains its data.
		if (savedInstanceState != null && savedInstanceState.containsKey("fileMsg")) {
			mFileMsg = savedInstanceState.getParcelable("fileMsg");
		}

		if (savedInstanceState != null && savedInstanceState.containsKey("chatData")) {
			mData = savedInstanceState.getParcelable("chatData");
		}

		if (getArguments() != null) {
			index = getArguments().getInt(EXTRA_INDEX);
		}

		// Needs mContext from onAttach. downloadThumbnail, downloadImage and finishFileDownload
		// all use the resulting roomId.
		if (mData != null) {
			roomId = ChatMsgDataHandler.getRoomId(mContext, mData.getChatId());
		}

		Log.i(TAG, "onCreate() : " + index);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		Log.v(TAG, "onViewStateRestored() : " + index);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		Log.i("Debug", "onCreateView()");
		return inflater.inflate(R.layout.fragment_image, container, false);
	}

	@Override
	public void onResume() {
		Log.e(TAG, "onResume() : " + index + "  |  isVisible : " + isVisible()
		        + "  |  mContext : " + mContext);
		super.onResume();

		// Without data there is no chat id to check for expiry, so the method shows a toast and
		// stops.
		if (mData == null) {
			DialogManager.showSimpleToast(getActivity(), getString(R.string.invalid_data));
			return;
		}

		// The creation time comes from the local message table and is converted to a Date.
		// CommonUtils.isExpiredFile decides whether the expired overlay is shown or hidden on
		// every resume.
		long createdTime = ChatMsgDataHandler.getCreateAt(mContext, mData.getChatId());
		Date createdDate = new Date(createdTime);

		if (CommonUtils.isExpiredFile(createdDate)) {
			displayAsExpired();
		} else {
			dismissExpiredView();
		}
	}

	@Override
	public void onPause() {
		Log.e(TAG, "onPause() : " + index + "  |  isVisible : " + isVisible()
		        + "  |  mContext : " + mContext);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		Log.v(TAG, "onDestroyView() : " + index);
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		Log.i("Debug", "onViewCreated()");
		super.onViewCreated(view, savedInstanceState);
		mImageView = (ImageView) view.findViewById(R.id.iv_frg_image_viewer);
		mGifMovieView = (GifMovieView) view.findViewById(R.id.giv_frg_image_viewer);
		// Tapping the GIF view toggles between playing and paused.
		mGifMovieView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGifMovieView.setPaused(!mGifMovieView.isPaused());
			}
		});

		mProgressView = (CircularProgressBar) view.findViewById(R.id.pb_loading);
		mProgressView.setColor(getResources().getColor(R.color.indicator_bg));
		mProgressView.setBackgroundColor(getResources().getColor(R.color.common_white));
		mProgressView.setProgressBarWidth(20);
		mProgressView.setBackgroundProgressBarWidth(20);

		mExpiredView = view.findViewById(R.id.ll_expired_frg_image);
		mDownloadContainer = view.findViewById(R.id.rl_download_container);

		mDownloadButton = (LinearLayout) view.findViewById(R.id.ll_download_button);
		// The same button starts a user-initiated download (isUserAction true) or cancels the
		// running one, depending on isDownloading.
		mDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDownloading) {
					cancelDownloadFullImage();
				} else {
					downloadFullImage(true);
				}
			}
		});

		mDownloadIcon = (ImageView) view.findViewById(R.id.iv_download_image_icon);
		mDownloadDesc = (TextView) view.findViewById(R.id.tv_download_image_desc);

		mImageSize = (TextView) view.findViewById(R.id.tv_download_file_size);
		// Shows the expected file size. Progress messages later overwrite this text with a
		// percentage.
		String fileSize = CommonUtils.humanReadableByteCount(mFileMsg.getLength());
		mImageSize.setText(fileSize);

		// Starts the chain: thumbnail display, then preDownloadFullImage once it has loaded.
		displayThumbnail();
	}

	private void setDownloadViewState(int state) {
		// Both states end with the download container visible. An unknown state leaves the icon
		// and text unchanged but still shows the container.
		switch (state) {
		case STATE_SUSPEND:
			mDownloadIcon.setImageResource(R.drawable.img_download02);
			mDownloadDesc.setText(R.string.image_download_button_desc);
			break;

		case STATE_DOWNLOADING:
			mDownloadIcon.setImageResource(R.drawable.selector_btn_profile_close);
			mDownloadDesc.setText(R.string.prompt_downloading_file);
			break;
		}

		mDownloadContainer.setVisibility(View.VISIBLE);
	}

	private boolean isAutoDownload(boolean isSelected) {
		// Returns true only for a selected page on Wi-Fi, or on another network when the file is
		// under 2 MiB. For example, a selected 1.5 MB file on mobile downloads automatically, a 3
		// MB one does not, and an unselected page never does.
		int networkType = NetworkUtil.getCurrentNetworkType();
		return isSelected && (networkType == ConnectivityManager.TYPE_WIFI || mFileMsg
		        .getLength() < LIMIT_AUTO_DOWNLOAD);
	}

	private void displayThumbnail() {
		// display thumbnail first
		File thumbnailCache = DiskCacheUtils.findInCache(mFileMsg.getName(), ImageLoader
		        .getInstance().getDiskCache());
		String uri;
		// On a cache miss, a bundled placeholder drawable is displayed and the thumbnail download
		// is requested. The placeholder load still completes, so onLoadingComplete runs in both
		// cases.
		if (null == thumbnailCache) {
			Log.e(TAG, "displayThumbnail() : nullpointerException, cannot find file in DIskCache");
			uri = "drawable://" + R.drawable.img_thumbnail_loading;

			downloadThumbnail();
		} else {
			uri = Uri.fromFile(thumbnailCache).toString();
		}

		// No load delay, EXIF orientation applied, power-of-two subsampling, and RGB_565 at 2
		// bytes per pixel instead of 4 for ARGB_8888.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.delayBeforeLoading(0);
		builder.considerExifParams(true);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		DisplayImageOptions displayImageOptions = builder.build();

		ImageLoader.getInstance().displayImage(uri, mImageView, displayImageOptions,
		        new ImageLoadingListener() {
			        @Override
			        public void onLoadingCancelled(String imageUri, View view) {

			        }

			        @Override
			        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				        // Adds pinch-zoom to the thumbnail, then checks for the full image with
				        // isSelected false. That call can show an already complete file or the
				        // download button, but it never starts a download.
				        ImageView thumbnailImageView = (ImageView) view;
				        thumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				        mPhotoViewAttacher = new PhotoViewAttacher(thumbnailImageView);
				        mPhotoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
				        mPhotoViewAttacher.setAllowParentInterceptOnEdge(true);

				        preDownloadFullImage(false);
			        }

			        @Override
			        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			        }

			        @Override
			        public void onLoadingStarted(String imageUri, View view) {

			        }
		        });
	}

	private void downloadThumbnail() {
		int type;
		// Secret rooms use the secret-chat worker type. Every other room type uses the normal chat
		// type.
		if (ChatUtils.isSecretRoom(ChatRoomDataHandler
		        .getRoomType(GlobalApplication.INSTANCE, roomId))) {
			type = FileDWorker.TYPE_SECRET_CHAT;
		} else {
			type = FileDWorker.TYPE_CHAT;
		}

		FileDService.getInstance().downloadThumbnail(GlobalApplication.INSTANCE, mData.getChatId(),
		        roomId, mFileMsg, type);
	}

	/**
	 * Public entry point that decides between showing, resuming or offering a download. Only a
	 * true isSelected can lead to an automatic download.
	 */
	public void preDownloadFullImage(boolean isSelected) {
		this.isSelected = isSelected;
		Log.d(TAG, "preDownloadFullImage (line 315): ");
		if (mData == null) {
			Log.e(TAG, "downloadFullImage() : nullpointerException, fileInfo is null");
			return;
		}

		if (null == mContext) {
			Log.e(TAG, "downloadFullImage() : context is null : " + index);
			return;
		}

		// check file downloaded
		long chatId = mData.getChatId();
		// Looks for a local copy first, so an already stored file is never fetched again.
		File fullImageFile = getExistFile(chatId, mFileMsg.getName());
		if (fullImageFile != null) {
			// A local file at least as long as the expected length counts as complete. A shorter
			// one is resumed when auto download applies; otherwise the button is shown. For
			// example, 200,000 of 500,000 bytes on a selected Wi-Fi page resumes from byte
			// 200,000.
			if (fullImageFile.length() >= mFileMsg.getLength()) {
				// Even a local file goes through the finish broadcast, so it reaches showFullImage
				// by the same path as a fresh download.
				finishFileDownload(roomId, mData.getChatId(), fullImageFile.getPath());
			} else if (isAutoDownload(isSelected)) {
				downloadFullImage(false);
			} else {
				mDownloadContainer.setVisibility(View.VISIBLE);
			}
		} else if (isAutoDownload(isSelected)) {
			downloadFullImage(false);
		} else {
			mDownloadContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A local file of exactly the expected length is shown. Any other local length is passed as
	 * the resume offset, and a missing file starts from offset 0.
	 */
	public void downloadFullImage(boolean isUserAction) {
		long chatId = mData.getChatId();
		File existFile = getExistFile(chatId, mFileMsg.getName());
		if (existFile != null) {
			if (existFile.length() == mFileMsg.getLength()) {
				finishFileDownload(roomId, chatId, existFile.getPath());
			} else {
				downloadImage(chatId, roomId, mFileMsg, existFile.length(), isUserAction);
			}
		} else {
			downloadImage(chatId, roomId, mFileMsg, 0, isUserAction);
		}
	}

	public void cancelDownloadFullImage() {
		long chatId = mData.getChatId();
		// Asks the service to cancel this chat's image download and resets the button at once.
		// isDownloading changes only when the cancel broadcast arrives.
		FileDService.getInstance().cancel(chatId, FileDWorker.DOWNLOAD_IMAGE);
		setDownloadViewState(STATE_SUSPEND);
	}

	/**
	 * Checks three places in order: the cache directory, the file box directory, and the original
	 * URI recorded for the message. The first file that exists is returned, otherwise null.
	 */
	private File getExistFile(long chatId, String fileName) {
		// check the cache directory first
		File existFile = CommonUtils.hasFileInCacheDirectory(chatId, fileName);
		if (existFile != null && existFile.exists()) {
			return existFile;
		}

		existFile = CommonUtils.hasFileInFileBoxDirectory(chatId, fileName);
		if (existFile != null && existFile.exists()) {
			return existFile;
		}

		existFile = CommonUtils.hasFileInOriginUri(ChatMsgDataHandler.getOriginUri(mContext, chatId));
		if (existFile != null && existFile.exists()) {
			return existFile;
		}

		return null;
	}

	private void downloadImage(long chatId, long roomId, FileMsg fileMsg, long downloadedSize,
	        boolean isUserAction) {
		// The progress view is shown before the request. The room type is mapped to a file profile
		// through ChatUtils.getFileType.
		showProgress();
		int roomType = ChatRoomDataHandler.getRoomType(GlobalApplication.INSTANCE, roomId);
		int profile = ChatUtils.getFileType(roomType);
		FileDService.getInstance().downloadImage(mContext, chatId, roomId, fileMsg, downloadedSize,
		        isUserAction, profile);
	}

	private void finishFileDownload(long roomId, long chatId, String filePath) {
		// setPackage limits delivery to receivers in this app's package. The chatId extra is what
		// lets this fragment's receiver accept the broadcast.
		mContext.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onDownloadFinish").putExtra(
		        "roomId", roomId).putExtra("chatId", chatId)
		        .putExtra(EXTRA_DOWNLOAD_FILE_PATH, filePath)
		        .setPackage(GlobalApplication.INSTANCE.getPackageName()));
	}

	private void showFullImage(final String imagePath) {
		Log.v(TAG, "showFullImage() : " + imagePath);
		// Decoding runs off the main thread, and results are posted to mDecodeHandler on the
		// handler's looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isGif = false;
				String extension = CommonUtils.getFileExtension(imagePath);

				if (extension != null) {
					// The path is treated as a GIF only when the extension matches and
					// GifMovieView.isMovie also accepts the file. Anything else is decoded as a
					// bitmap.
					if (extension.equalsIgnoreCase("gif")
					        || extension.equalsIgnoreCase("fig")) {
						isGif = true;
						if (!mGifMovieView.isMovie(imagePath)) {
							isGif = false;
						}
					}
				}

				if (isGif) {
					try {
						Message msg = mDecodeHandler.obtainMessage(MESSAGE_DECODE_GIF_FINISHED);
						msg.obj = imagePath;
						mDecodeHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Requires mContext to be an Activity. A null bitmap is posted as is and then
					// dropped by the handler's null check.
					Bitmap bmp = ImageUtils.decodeBitmapLimitDoubleScreenSize(
					        (Activity) mContext, imagePath);

					Message msg = mDecodeHandler
					        .obtainMessage(MESSAGE_DECODE_BITMAP_FINISHED);
					msg.obj = bmp;
					mDecodeHandler.sendMessage(msg);
				}
				// after decoding, send Message to MainThread, to
				// display bitmap
			}
		}).start();
	}

	private void showProgress() {
		// Guards against calls made before onViewCreated has bound the progress view.
		if (null == mProgressView) {
			Log.e(TAG, "showProgress() : nullpointerException");
			return;
		}
		mProgressView.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		if (null == mProgressView) {
			Log.e(TAG, "hideProgress() : nullpointerException");
			return;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the zoom attacher and any bitmap held by the GIF view. A failure during release
		// is printed, and destruction continues.
		if (mPhotoViewAttacher != null) {
			mPhotoViewAttacher.cleanup();
		}
		try {
			recycleBitmap(mGifMovieView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void recycleBitmap(ImageView iv) {
		// Recycles only a bitmap backed by a BitmapDrawable. For a non-null drawable it also
		// clears the callback so the drawable no longer refers to the view.
		Drawable d = iv.getDrawable();

		if (d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			b.recycle();
		}
		if (d != null) {
			d.setCallback(null);
		}
	}

	private void displayAsExpired() {
		// The view may not exist yet when onResume runs, so this logs and returns instead of
		// throwing.
		if (null == mExpiredView) {
			Log.e(TAG, "displayAsExpired() : nullpointerException");
			return;
		}
		mExpiredView.setVisibility(View.VISIBLE);
	}

	private void dismissExpiredView() {
		if (null == mExpiredView) {
			Log.e(TAG, "dismissExpiredView() : nullpointerException");
			return;
		}
		mExpiredView.setVisibility(View.GONE);
	}

	/**
	 * Every branch compares the chatId extra, which defaults to -1, with this fragment's chat id,
	 * and returns on a mismatch. mData must therefore be non-null. UI work is handed to
	 * mDownLoadFinishHandler.
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("kr.pelvomex.k_messenger.onDownloadFinish".equalsIgnoreCase(action)) {
				long chatId = intent.getLongExtra("chatId", -1L);

				if (chatId != mData.getChatId()) {
					Log.w(TAG, "mDownloadReceiver : downloadFinished but not this file");
					return;
				}
				isDownloading = false;
				String savedPath = intent.getStringExtra(EXTRA_DOWNLOAD_FILE_PATH);

				// obtainMessage(-1) is followed by an explicit what assignment, so the message is
				// delivered as MESSAGE_DOWNLOAD_FINISHED.
				Message msg = mDownLoadFinishHandler.obtainMessage(-1);
				msg.obj = savedPath;
				msg.what = MESSAGE_DOWNLOAD_FINISHED;
				mDownLoadFinishHandler.sendMessage(msg);
			} else if ("kr.pelvomex.k_messenger.onDownloadProgress".equalsIgnoreCase(action)) {
				long chatId = intent
				        .getLongExtra("chatId", -1L);

				if (chatId != mData.getChatId()) {
					Log.w(TAG, "mDownloadReceiver : download progress but not this file");
					return;
				}
				isDownloading = true;
				// Percentage from 0 to 100, carried in arg1.
				int progress = intent.getIntExtra("percentage", 0);

				Log.i(TAG,
				        "progress                                                            :           "
				                + progress);
				Message msg = mDownLoadFinishHandler.obtainMessage(MESSAGE_DOWNLOAD_PROGRESS);
				msg.arg1 = progress;
				mDownLoadFinishHandler.sendMessage(msg);
			} else if ("kr.pelvomex.k_messenger.onDownloadCanceled".equalsIgnoreCase(action)
			        || "kr.pelvomex.k_messenger.onError".equalsIgnoreCase(action)) {
				long chatId = intent
				        .getLongExtra("chatId", -1L);

				if (chatId != mData.getChatId()) {
					Log.w(TAG, "mDownloadReceiver : download cancelCurrentTask but not this file");
					return;
				}
				// Cancel and error are handled the same way: the download flag is cleared and the
				// button returns to its suspended state.
				isDownloading = false;
				Message msg = mDownLoadFinishHandler.obtainMessage(MESSAGE_DOWNLOAD_CANCEL);
				mDownLoadFinishHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Codes for the download handler. The decode handler uses its own codes, 1 and 2.
	 */
	private static final int MESSAGE_DOWNLOAD_PROGRESS = 1001;
	private static final int MESSAGE_DOWNLOAD_FINISHED = 1002;
	private static final int MESSAGE_DOWNLOAD_CANCEL = 1003;

	/**
	 * Created with a callback and no looper argument, so it runs on the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler mDownLoadFinishHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String filePath;

			switch (msg.what) {
			case MESSAGE_DOWNLOAD_PROGRESS:
				int progress = msg.arg1;

				// Applies only while the progress view is on screen. For example, 40 animates the
				// bar to 40 over 500 ms, sets the size text to "40%" and switches the button to
				// cancel.
				if (mProgressView != null && mProgressView.isShown()) {
					mProgressView.setProgressWithAnimation(progress, 500);
					mImageSize.setText(progress + "%");
					setDownloadViewState(STATE_DOWNLOADING);
				}
				break;

			case MESSAGE_DOWNLOAD_FINISHED:
				filePath = (String) msg.obj;
				// Hides the download container once the full image is handed to the decoder.
				showFullImage(filePath);
				mDownloadContainer.setVisibility(View.GONE);
				break;

			case MESSAGE_DOWNLOAD_CANCEL:
				Log.d(TAG, "handleMessage (line 487): MESSAGE_DOWNLOAD_CANCEL");
				setDownloadViewState(STATE_SUSPEND);
				break;

			default:
				break;
			}
			return false;
		}
	});

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment onFragmentInteraction(Uri uri) method allows an interaction in
	 * this fragment to be communicated to the activity and potentially other
	 * fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * Receives decoder results. A null result, such as a failed bitmap decode, is logged and
	 * ignored.
	 */
	private Handler mDecodeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj == null) {
				Log.e(TAG, "mDecodeHandler result obj is NULL");
				return false;
			}

			// Stays 0 unless the image has a panorama ratio, where it is replaced by the screen
			// size.
			int SCREEN_LIMIT_HEIGHT = 0;
			int SCREEN_LIMIT_WIDTH = 0;

			switch (msg.what) {
			case MESSAGE_DECODE_BITMAP_FINISHED:
				mImageView.setVisibility(View.VISIBLE);
				mGifMovieView.setVisibility(View.GONE);

				Bitmap bmp = (Bitmap) msg.obj;
				mImageView.setImageBitmap(bmp);

				// Replaces the attacher created for the thumbnail. The old one is cleaned up first
				// so two attachers never drive the same view.
				if (mPhotoViewAttacher != null) {
					mPhotoViewAttacher.cleanup();
				}
				mPhotoViewAttacher = new PhotoViewAttacher(mImageView);

				int imageWidth = bmp.getWidth();
				int imageHeight = bmp.getHeight();

				 if (ImageUtils.isPanoramaRatio(imageWidth, imageHeight)) {

				 SCREEN_LIMIT_HEIGHT = GlobalApplication.SCREEN_HEIGHT_PIXEL;
				 SCREEN_LIMIT_WIDTH = GlobalApplication.SCREEN_WIDTH_PIXEL;
				 
				 	if (ImageUtils.isHorizontalPanorama(imageWidth,
				 	 imageHeight)) {
				 	 // 가로가 길다
				 	 
				 	 
				 	 
				 	mPhotoViewAttacher .setScaleType(ImageView .ScaleType.CENTER_INSIDE);
				 	 // A wide panorama gets a maximum zoom that fills the screen height. For
				 	 // example, a 1920-pixel screen height, a 480-pixel image height and a current
				 	 // scale of 1.0 give 4.0, so the levels are 1.33, 2.0 and 4.0.
				 	 float scale = (float) SCREEN_LIMIT_HEIGHT / (mPhotoViewAttacher.getScale() * imageHeight);
				 	 setScaleLevels(mPhotoViewAttacher, scale / 3, scale / 2, scale);
				
				 	 mPhotoViewAttacher.update();
				 	 } else {
				 	 // 세로가 길다
				 	 mPhotoViewAttacher
				 	 .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				 	 
				 	// A tall panorama gets the same treatment based on screen width and image
				 	// width.
				 	float scale = (float) SCREEN_LIMIT_WIDTH / (mPhotoViewAttacher.getScale() * imageWidth);
				 	 setScaleLevels(mPhotoViewAttacher, scale / 3, scale / 2, scale);
				 	
				 	 mPhotoViewAttacher.update();
				 	 }
				 } else {
					// A normal ratio keeps the default zoom levels and is fitted to the view.
					mPhotoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
				 }

				// Lets the parent, such as a pager, take over the swipe when the image is panned
				// to its edge.
				mPhotoViewAttacher.setAllowParentInterceptOnEdge(true);
				mPhotoViewAttacher.update();

				Log.v(TAG, "mDecodeHandler : showBitmap success , " + index);

				hideProgress();
				break;

			// A GIF swaps the visible view and gets a fresh attacher. It plays only if this page
			// was selected on the last preDownloadFullImage call.
			case MESSAGE_DECODE_GIF_FINISHED:
				mImageView.setVisibility(View.GONE);
				mGifMovieView.setVisibility(View.VISIBLE);

				String filePath = (String) msg.obj;
				mGifMovieView.setMovieResource(filePath);
				if (mPhotoViewAttacher != null) {
					mPhotoViewAttacher.cleanup();
				}
				mPhotoViewAttacher = new PhotoViewAttacher(mGifMovieView);
				mPhotoViewAttacher.update();

				if (isSelected) {
					mGifMovieView.setPaused(false);
					Log.d(TAG, "handleMessage (line 604): GIF start");
				} else {
					mGifMovieView.setPaused(true);
					Log.d(TAG, "handleMessage (line 606): GIF paused");
				}
				hideProgress();
				break;
			}
			return false;
		}
	});

	/**
	 * PhotoView 1.2.3 has no setScaleLevels, and each of its setters checks min < mid < max against
	 * the current levels: the range is widened first, then mid is set, then the range is narrowed.
	 */
	static void setScaleLevels(PhotoViewAttacher attacher, float min, float mid, float max) {
		// For example, from levels (1, 1.75, 3) to (0.33, 0.5, 1): the maximum stays 3 and the
		// minimum becomes 0.33. Then 0.5 is accepted as the medium, and finally the maximum drops
		// to 1 and the minimum stays 0.33.
		attacher.setMaximumScale(Math.max(max, attacher.getMaximumScale()));
		attacher.setMinimumScale(Math.min(min, attacher.getMinimumScale()));
		attacher.setMediumScale(mid);
		attacher.setMaximumScale(max);
		attacher.setMinimumScale(min);
	}

	/**
	 * Result codes posted by the decode thread in showFullImage.
	 */
	private static final int MESSAGE_DECODE_BITMAP_FINISHED = 1;
	private static final int MESSAGE_DECODE_GIF_FINISHED = 2;

}
