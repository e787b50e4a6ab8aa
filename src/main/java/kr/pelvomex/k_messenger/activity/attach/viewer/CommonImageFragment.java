/*
 * Displays one image Uri in a zoomable view, in two stages. After the view is created, ImageLoader
 * puts a quick downsampled preview into the GifMovieView and attaches a PhotoViewAttacher. Only
 * when that preview succeeds is the Uri turned into a file path and decoded on a background
 * thread. The worker posts either a decoded Bitmap or, for a gif file the view accepts as a movie,
 * the path itself to mDecodeHandler. The handler swaps in the result, rebuilds the attacher with
 * scale levels picked by aspect ratio, and dismisses the progress dialog opened at the start.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.GifMovieView;
import kr.pelvomex.k_messenger.util.ImageUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 이미지 파일을 보여주는 Fragment.<br>
 * {@link #newInstance(Uri, String, String)} 로 Instance 를 얻으면 {@link #setData(Uri)} 로 파일 정보가 저장된다.
 */
public class CommonImageFragment extends Fragment {

	private static final String ACTION_DOWNLOAD_FINISHED = "onDownloadFinish";
	private static final String EXTRA_DOWNLOAD_FILE_PATH = "filePath";

	//region 상수
	private static final String TAG = "CommonImageFragment";

    /** Handler 에서 사용 될 상수 */
    private static final int MESSAGE_DECODE_BITMAP_FINISHED = 1;
    private static final int MESSAGE_DECODE_GIF_FINISHED = 2;
	//endregion

	/* Fragment 별  Params*/
	private String mParam1; private String mParam2;
	private static final String ARG_PARAM1 = "param1"; private static final String ARG_PARAM2 = "param2";

    /**
     * Arguments key for the Uri, so onCreate can recover it when the system recreates the fragment
     * and the mData field starts out null.
     */
    private static final String BUNDLE_KEY_FILE_URI = "file_msg";

	/** 현재 Fragment 에 대한 데이터. {@link #newInstance(Uri, String, String)} 에서 저장된다. */
    private Uri mData = null;

	/** 일반 이미지와 Gif 이미지를 보여주는 {@link GifMovieView}. */
	private GifMovieView mGifMovieView = null;

    /** Progress Dialog */
	private CustomProgressDialog mProgressDialog = null;

	/**
	 * First attached to the preview, then replaced by the handler once the full bitmap arrives; it
	 * is cleaned up on destroy.
	 */
	private PhotoViewAttacher mPhotoViewAttacher = null;

	private boolean isGifDrawed = false;

    /**
     * Stores the Uri twice: in the arguments, which survive recreation, and in mData through
     * setData, so getData works even before onCreate has run.
     */
    public static CommonImageFragment newInstance(Uri fileInfo, String param1, String param2) {
		Log.i("Debug", "newInstance()");
		CommonImageFragment fragment = new CommonImageFragment();
        Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		args.putParcelable(BUNDLE_KEY_FILE_URI, fileInfo);
		fragment.setArguments(args);
		fragment.setData(fileInfo);
        return fragment;
    }

	public void setData(Uri fileInfo) {
		mData = fileInfo;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.i("Debug", "onAttach()");
		super.onAttach(activity);
	}

	/**
	 * @return 현재 Fragment 가 표시하는 {@link Uri}
	 */
	public Uri getData() {
		return mData;
	}

	@Override
	public void onDetach() {
		Log.i("Debug", "onDetach()");
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Debug", "onCreate()");
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
			// Only falls back to the arguments when mData is still empty, so a Uri set directly
			// through setData takes precedence.
			if (mData == null) {
				mData = getArguments().getParcelable(BUNDLE_KEY_FILE_URI);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment

        Log.i("Debug", "onCreateView()");
		View rootView = inflater.inflate(R.layout.fragment_image, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		Log.i("Debug", "onViewCreated()");
		super.onViewCreated(view, savedInstanceState);

		//region 저장된 상태에서 복원되었지만 Uri 가 없는 경우 처리하지 않는다
		if(savedInstanceState != null && mData == null) {
			// A restored fragment with no Uri leaves its view empty: mGifMovieView stays null and
			// nothing is loaded.
			return;
		}
        //endregion

		mGifMovieView = (GifMovieView) view.findViewById(R.id.giv_frg_image_viewer);
		// GifMovieView 에 LAYER_TYPE_SOFTWARE 를 지정한다.
		mGifMovieView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());

		displayThumbnail();
	}

	/**
	 * GifImageView에 Thumbnail 이미지 보여주고,<br>원본 이미지를 보여주는 함수 downloadFullImage() 실행<br>
	 */
	private void displayThumbnail(){
		// The dialog stays up through a successful preview load. It is dismissed only on preview
		// failure or cancel, on a null decode result, or after the full image is shown.
		showProgress();
		Log.i("Debug", "displayThumbnail() : Uri : " + mData);
		 // create the builder for the imageLoader option
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.delayBeforeLoading(0);
		builder.considerExifParams(true);
		// Downsamples by powers of two to fit the view and uses 2 bytes per pixel instead of 4. A
		// 4000x3000 preview therefore takes at most 24,000,000 bytes instead of 48,000,000.
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		DisplayImageOptions options = builder.build();

		// mData must be non-null here; its string form is the URI handed to ImageLoader.
		ImageLoader.getInstance().displayImage(mData.toString(), mGifMovieView,options,new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {
				hideProgress();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
				ImageView imageView = (ImageView) view;
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Makes the preview zoomable right away, before the full decode finishes.
				mPhotoViewAttacher = new PhotoViewAttacher(imageView);
				mPhotoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mPhotoViewAttacher.setAllowParentInterceptOnEdge(true);
				// The full image loads only after the preview loads, so a failed or cancelled
				// preview never leads to a full decode.
				downloadFullImage();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				hideProgress();
			}
		});
	}


	/**
	 * 이미지 Path 받아서 showFullImage() 함수에 전달하면서 실행하는 함수<br>
	 */
	private void downloadFullImage() {
		if(mData == null){
			Log.e(TAG, "downloadFullImage() : nullpointerException, fileInfo is null");
			return;
		}


		Uri uri = getData();
        // The viewer activity's helper turns the Uri into a file path, which the worker thread
        // needs for both the gif check and the bitmap decode.
        String path = CommonImageFileViewerActivity.getPathFromUri(getActivity(), uri);
		showFullImage(path);

	}

	/**
	 * GifImageView에 파라미터로 받아온 이미지 보여주는 함수
	 * @param imagePath 이미지 Path
	 */
	private void showFullImage(final String imagePath) {

        Log.v(TAG, "showFullImage() : " + imagePath);
		// Decoding runs off the calling thread. Views are touched only after the result is posted
		// back through mDecodeHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Gif Type 의 이미지는 따로 처리한다.
				String extension = CommonUtils.getFileExtension(imagePath);
				// The extension match ignores case. A null extension, a non-gif name, or a file
				// that isMovie rejects all fall through to the bitmap path.
				boolean isGif = extension != null && (extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("fig"));
				boolean isDrawn = isGif && mGifMovieView.isMovie(imagePath);
				if (isDrawn) {
					//region Gif Image 로 처리
					try {
						Message msg = mDecodeHandler.obtainMessage(MESSAGE_DECODE_GIF_FINISHED);
						msg.obj = imagePath;
						mDecodeHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//endregion
				} else {
					//region 일반 이미지로 처리
					Bitmap bitmap = ImageUtils.decodeBitmapForHighEndQuality(getActivity(), imagePath);
					// The bitmap may be null if decoding fails; the handler then only logs and
					// hides the progress dialog.
					Message msg = mDecodeHandler.obtainMessage(MESSAGE_DECODE_BITMAP_FINISHED);
					msg.obj = bitmap;
					mDecodeHandler.sendMessage(msg);
					//endregion
				}
			}
		}).start();
	}

	//region Other Functions

    /** 이미지 Decode 또는 로드 시 프로그래스 다이얼로그를 보여준다. */
    private void showProgress() {
        // A dialog that is already showing is reused, so repeated calls do not stack dialogs; a
        // new one is built only when none exists or the old one is hidden.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new CustomProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.prompt_downloading_file));
        }

        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

	/** 이미지 Decode 또는 로드 완료 후 프로그래스 다이얼로그를 숨기거나 삭제한다. */
	private void hideProgress() {
		// Does nothing if no dialog was ever created, so every failure path can call it freely.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	//endregion
	//region LifeCycle Functions


	@Override
	public void onDestroy() {
		super.onDestroy();
		hideProgress();
		if (mPhotoViewAttacher != null) {
			mPhotoViewAttacher.cleanup();
		}
		try {
			// Exceptions from recycling are caught so that onDestroy always finishes.
			recycleBitmap(mGifMovieView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void recycleBitmap(ImageView iv) {
		Drawable d = iv.getDrawable();
		if (d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			b.recycle();
		}
		// Clearing the callback stops the drawable from calling back into the view for
		// invalidation.
		if (d != null) d.setCallback(null);
	}

	//endregion

	///////////////////////////////////////////////////////////////////////////
	//region Handlers & Runnable


	/** 디코딩된 이미지를 GifImageView에 보여주는 Handler. */
	private Handler mDecodeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A null obj means the decode failed; returning early leaves the preview and its
            // attacher in place.
            if(msg.obj == null) {
                Log.e(TAG, "mDecodeHandler result obj is NULL");
                hideProgress();
                return false;
            }

			switch (msg.what) {
				case MESSAGE_DECODE_BITMAP_FINISHED: {
					Bitmap bitmap = (Bitmap) msg.obj;
					mGifMovieView.setImageBitmap(bitmap);
					if (mPhotoViewAttacher != null) {
						mPhotoViewAttacher.cleanup();
					}
					// The old attacher is cleaned up first, and a new one is bound to the view now
					// holding the full bitmap.
					mPhotoViewAttacher = new PhotoViewAttacher(mGifMovieView);

					int bitmapHeight = bitmap.getHeight();
					int bitmapWidth = bitmap.getWidth();

					if (ImageUtils.isPanoramaRatio(bitmapWidth, bitmapHeight)) {
						//region 파노라마 사진인 경우

						int screenHeight = GlobalApplication.SCREEN_HEIGHT_PIXEL;
						int screenWidth = GlobalApplication.SCREEN_WIDTH_PIXEL;
						boolean isHorizontalPanorama = ImageUtils.isHorizontalPanorama(bitmapWidth, bitmapHeight);
						if (isHorizontalPanorama) {

							// 가로형 Panorama Ratio 인 경우 기본 CENTER_INSIDE 으로 처리한다.
							mPhotoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							// This is the scale at which the bitmap's height fills the screen,
							// relative to the current scale. The division is in float because the
							// divisor is a float. For example, screen height 1920, bitmap height
							// 480 and scale 1.0 give 4.0, so the levels are about 1.33, 2.0 and
							// 4.0.
							float desiredScale = screenHeight / (bitmapHeight * mPhotoViewAttacher.getScale());
							float min = desiredScale / 3;
							float mid = desiredScale / 2;
							float max = desiredScale;
							// The levels are passed in ascending order: a third, a half and the
							// full desired scale.
							ImageFragment.setScaleLevels(mPhotoViewAttacher, min, mid, max);
							// Applies the new scale type and levels to the displayed matrix.
							mPhotoViewAttacher.update();
						} else {
							// 세로형 Panorama Ratio 인 경우 기본 CENTER_INSIDE 으로 처리한다.
							mPhotoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							// Vertical panoramas fit the screen width instead. For example, screen
							// width 1080, bitmap width 360 and scale 1.0 give 3.0, so the levels
							// are 1.0, 1.5 and 3.0.
							float desiredScale = screenWidth / (bitmapWidth * mPhotoViewAttacher.getScale());
							float min = desiredScale / 3;
							float mid = desiredScale / 2;
							float max = desiredScale;
							ImageFragment.setScaleLevels(mPhotoViewAttacher, min, mid, max);
							mPhotoViewAttacher.update();
						}
						//endregion
					} else {
						// 파노라마 이미지가 아니면 FIT_CENTER 으로 처리한다.
						mPhotoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
					// Lets the parent view take the touch gesture once the image is dragged to its
					// edge.
					mPhotoViewAttacher.setAllowParentInterceptOnEdge(true);

					Log.v(TAG, "mDecodeHandler : showBitmap success");
					hideProgress();

					break;
				}

				case MESSAGE_DECODE_GIF_FINISHED: {
					String imagePath = (String) msg.obj;
					// The view plays the gif from the file path rather than from a decoded bitmap.
					mGifMovieView.setMovieResource(imagePath);
					hideProgress();
					break;
				}

				default: {
					break;
				}
			}

            // Returning false lets the Handler's own handleMessage run as well; the plain Handler
            // used here does nothing there.
            return false;
        }
    });


	//endregion
}
