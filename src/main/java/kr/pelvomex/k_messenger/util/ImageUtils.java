package kr.pelvomex.k_messenger.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.GlobalApplication;

/**
 * 해당 클래스에서는 높은 해상도의 반응형 UI를 구현하기 위한 이미지 디코딩 과 리사이징만 담당합니다.
 */
public class ImageUtils {
	private static final String TAG = "ImageUtils";
	/**
	 * This is the minimum ratio of long edge to short edge for an image to count as a panorama.
	 */
	private static final double MIN_PANORAMA_RATIO = 2.3;

	/**
	 * This quality is used for the first JPEG pass, and later passes may only lower it.
	 */
	private static final int IMAGE_COMPRESSION_QUALITY = 95;
	/*
	 * photos seem larger than the corresponding file size as bitmaps, this
	 * constant attempts to correct for that
	 */
	private static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;
	/**
	 * This caps both the decode retries and the compression passes.
	 */
	private static final int NUMBER_OF_RESIZE_ATTEMPTS = 6;

	/**
	 * Get Actual screen point
	 */
	public static Point getScreenDimensionPixels(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		/**
		 ** Display.getWidth() 와, Display.getHeight 메소드는 Deprecated 되었으므로,
		 * 이를 대체하는 Display.getSize를 이용하여 화면 width와 height를 얻습니다.
		 */
		Point size = new Point(0, 0);
		// A new Point is filled on each call, so callers may modify the result.
		display.getSize(size);

		return size;
	}

	/**
	 * 2x 스크린 프레임의 사이즈로 이미지를 디코딩한다. 이렇게 함으로써, 가능한 더 많은 이미지 영역을 보여줄 수 있고,
	 * 2x 스크린 사이즈(현재 스크린 기기의 가로 l 세로 px길이 x 2) 이상의 크기를 가진 이미지에 대한 OutOfMemoryError를 방지할
	 * 수 있습니다.
	 */
	public static Bitmap decodeBitmapLimitDoubleScreenSize(Activity activity, String path) {

		if (activity == null || path == null) {
			Log.e(TAG, "decodeBitmapLimitDoubleScreenSize() : nullpointerException");
			return null;
		}

		InputStream stream = null;
		int originImgWidthLimit2x = 0;
		int originImgHeightLimit2x = 0;
		Uri uri = Uri.fromFile(new File(path));

		/*
		 * get Bitmap Width and height
		 */
		try {
			final BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			// Only the bounds are read here, so no pixel memory is allocated. The stream is closed
			// because the resize opens its own.
			onlyBoundsOptions.inJustDecodeBounds = true;
			stream = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, onlyBoundsOptions);
			originImgWidthLimit2x = onlyBoundsOptions.outWidth;
			// If the file cannot be opened, both dimensions stay 0.
			originImgHeightLimit2x = onlyBoundsOptions.outHeight;
		}
		catch (FileNotFoundException ex) {
			Log.e(TAG, "IOException caught while opening stream", ex);
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException ex) {
					Log.e(TAG, "IOException caught while closing stream", ex);
				}
			}
		}

		/**
		 * 2x 스크린 프레임 사이즈 얻기
		 */
		DisplayMetrics outMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		// SCREEN_SIZE WIDTH x 2
		int screenFrameWidth2x = outMetrics.widthPixels * 2;
		// SCREEN_SIZE HEIGHT x 2
		int screenFrameHeight2x = outMetrics.heightPixels * 2;

		byte[] result = null;

		/*
		 * Image resize If width is greater than 2x screenFrame or height is
		 * greater than 2x screenFrame
		 */
		Bitmap resized = null;
		// The limit is 2 * 1024 * 1024 bytes.
		final int PHOTO_MAX_FILE_SIZE = 2097152; // 2MB 제한

		result = ImageUploader.getResizedImageData(originImgWidthLimit2x, originImgHeightLimit2x,
				screenFrameWidth2x, screenFrameHeight2x,
				PHOTO_MAX_FILE_SIZE,
				uri, activity);

		// When the resize yields no data, a bundled placeholder image is decoded instead, so this
		// method can still return a bitmap.
		if (result == null) {
			resized = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.img_noimgx2);
		}
		else {
			resized = BitmapFactory.decodeByteArray(result, 0, result.length);
		}

		Log.d(TAG, "bitmap resized!! (line ): ");

		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Matrix matrix = new Matrix();

		if (exif != null) {
			// A missing tag yields -1. Only EXIF values 6, 3 and 8 rotate. Any other value leaves
			// the identity matrix, so the bitmap is copied unrotated.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			if (orientation > 0) {
				if (orientation == 6) {
					matrix.postRotate(90);

				}
				else if (orientation == 3) {
					matrix.postRotate(180);

				}
				else if (orientation == 8) {
					matrix.postRotate(270);
				}
			}
		}

		Bitmap rotatedBitmap = null;

		/* rotate bitmap */
		if (resized != null) {

			// The bitmap is created with filtering on, so the rotated copy is smoothed.
			rotatedBitmap = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(),
					resized.getHeight(), matrix, true);

		}

		return rotatedBitmap;

	}

	/**
	 * 높은 해상도로 이미지를 디코딩한다.
	 */
	public static Bitmap decodeBitmapForHighEndQuality(Activity activity, String path) {

		if (activity == null || path == null) {
			Log.e(TAG, "decodeBitmapForHighEndQuality() : nullpointerException");
			return null;
		}

		InputStream stream = null;
		int originImgWidthLimit3x = 0;
		int originImgHeightLimit3x = 0;
		Uri uri = Uri.fromFile(new File(path));

		/*
		 * get Bitmap Width and height
		 */
		try {
			final BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			// Only the bounds are read here, so no pixel memory is allocated. The stream is closed
			// because the resize opens its own.
			onlyBoundsOptions.inJustDecodeBounds = true;
			stream = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, onlyBoundsOptions);
			originImgWidthLimit3x = onlyBoundsOptions.outWidth;
			originImgHeightLimit3x = onlyBoundsOptions.outHeight;
		}
		catch (FileNotFoundException ex) {
			Log.e(TAG, "decodeBitmapForHighEndQuality() : IOException caught while opening stream", ex);
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException ex) {
					Log.e(TAG, "decodeBitmapForHighEndQuality() : IOException caught while closing stream", ex);
				}
			}
		}

		/**
		 * get 3x screen frame 
		 */
		DisplayMetrics outMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int screenFrameWidth3x = outMetrics.widthPixels * 3;
		int screenFrameHeight3x = outMetrics.heightPixels * 3;

		/*
		 * Image resize If width is greater than 3x screenFrame or height is
		 * greater than 3x screenFrame
		 */
		byte[] result = null;
		int limitFileSize = 0;
		// The limits are 2 * 1024 * 1024 bytes for ordinary photos and 4 * 1024 * 1024 for
		// panoramas.
		final int PHOTO_MAX_FILE_SIZE = 2097152; // 2MB 제한
		final int PANORAMA_MAX_FILE_SIZE = 4194304; // 4MB 제한

		if (isPanoramaRatio(originImgWidthLimit3x, originImgHeightLimit3x)) {
			if (isHorizontalPanorama(originImgWidthLimit3x, originImgHeightLimit3x)) {
				// A horizontal panorama keeps its full width and is limited only in height, with
				// the 4 MB cap instead of 2 MB.
				screenFrameWidth3x = originImgWidthLimit3x;
				// SCREEN_SIZE HEIGHT
				screenFrameHeight3x = GlobalApplication.SCREEN_HEIGHT_PIXEL;
				limitFileSize = PANORAMA_MAX_FILE_SIZE;
			}
			else {
				// A vertical panorama keeps its full height and is limited only in width.
				screenFrameWidth3x = GlobalApplication.SCREEN_WIDTH_PIXEL;
				screenFrameHeight3x = originImgHeightLimit3x;
				limitFileSize = PANORAMA_MAX_FILE_SIZE;
			}
		}
		else {
			limitFileSize = PHOTO_MAX_FILE_SIZE;
		}

		result = getResizedImageData(originImgWidthLimit3x, originImgHeightLimit3x,
				screenFrameWidth3x, screenFrameHeight3x,
				limitFileSize,
				uri, activity);

		// Unlike the double-size variant, this path returns null rather than a placeholder.
		if (result == null) {
			Log.e(TAG, "decodeBitmapForHighEndQuality (line 157): Exception is occurred during running getResizedImageData");
			return null;
		}

		Bitmap resized = null;
		resized = BitmapFactory.decodeByteArray(result, 0, result.length);

		Log.d(TAG, "decodeBitmapForHighEndQuality() : bitmap resized");

		/*
		 * get image orientation
		 */
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Matrix matrix = new Matrix();

		if (exif != null) {
			// A missing tag yields -1. Only values 6, 3 and 8 rotate, and any other value leaves
			// the bitmap unrotated.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			if (orientation > 0) {
				if (orientation == 6) {
					matrix.postRotate(90);

				}
				else if (orientation == 3) {
					matrix.postRotate(180);

				}
				else if (orientation == 8) {
					matrix.postRotate(270);
				}
			}
		}
		Bitmap rotatedBitmap = null;

		/* rotate bitmap */
		if (resized != null) {

			rotatedBitmap = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(),
					resized.getHeight(), matrix, true);

		}

		return rotatedBitmap;

	}

	/**
	 * 높은 해상도로 이미지를 디코딩한다.
	 */
	public static Bitmap decodeBitmapForHighEndQuality(Activity activity, Uri uri) throws Exception {

		if (activity == null || uri == null) {
			Log.e(TAG, "decodeBitmapForHighEndQuality() : nullpointerException");
			return null;
		}

		InputStream stream = null;
		int originImgWidthLimit3x = 0;
		int originImgHeightLimit3x = 0;

		/*
		 * get Bitmap Width and height
		 */
		try {
			final BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			// Only the bounds are read here, so no pixel memory is allocated. The stream is closed
			// because the resize opens its own.
			onlyBoundsOptions.inJustDecodeBounds = true;
			stream = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, onlyBoundsOptions);
			originImgWidthLimit3x = onlyBoundsOptions.outWidth;
			originImgHeightLimit3x = onlyBoundsOptions.outHeight;
		}
		catch (FileNotFoundException ex) {
			Log.e(TAG, "decodeBitmapForHighEndQuality() : IOException caught while opening stream", ex);
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException ex) {
					Log.e(TAG, "decodeBitmapForHighEndQuality() : IOException caught while closing stream", ex);
				}
			}
		}

		/**
		 * get 3x screen frame 
		 */
		DisplayMetrics outMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int screenFrameWidth3x = outMetrics.widthPixels * 3;
		int screenFrameHeight3x = outMetrics.heightPixels * 3;

		/*
		 * Image resize If width is greater than 3x screenFrame or height is
		 * greater than 3x screenFrame
		 */
		byte[] result = null;
		int limitFileSize = 0;
		// The limits are 2 * 1024 * 1024 bytes for ordinary photos and 4 * 1024 * 1024 for
		// panoramas.
		final int PHOTO_MAX_FILE_SIZE = 2097152; // 2MB 제한
		final int PANORAMA_MAX_FILE_SIZE = 4194304; // 4MB 제한

		if (isPanoramaRatio(originImgWidthLimit3x, originImgHeightLimit3x)) {
			if (isHorizontalPanorama(originImgWidthLimit3x, originImgHeightLimit3x)) {
				// A horizontal panorama keeps its full width and is limited only in height, with
				// the 4 MB cap.
				screenFrameWidth3x = originImgWidthLimit3x;
				// SCREEN_SIZE HEIGHT
				screenFrameHeight3x = GlobalApplication.SCREEN_HEIGHT_PIXEL;
				limitFileSize = PANORAMA_MAX_FILE_SIZE;
			}
			else {
				// A vertical panorama keeps its full height and is limited only in width.
				screenFrameWidth3x = GlobalApplication.SCREEN_WIDTH_PIXEL;
				screenFrameHeight3x = originImgHeightLimit3x;
				limitFileSize = PANORAMA_MAX_FILE_SIZE;
			}
		}
		else {
			limitFileSize = PHOTO_MAX_FILE_SIZE;
		}

		result = getResizedImageData(originImgWidthLimit3x, originImgHeightLimit3x,
				screenFrameWidth3x, screenFrameHeight3x,
				limitFileSize,
				uri, activity);

		if (result == null) {
			Log.e(TAG, "decodeBitmapForHighEndQuality() : Exception is occurred during running getResizedImageData");
			return null;
		}

		Bitmap resized = null;
		resized = BitmapFactory.decodeByteArray(result, 0, result.length);

		Log.d(TAG, "decodeBitmapForHighEndQuality() : bitmap resized");

		/*
		 * get image orientation
		 */
		ExifInterface exif = getExifInterface(activity, uri);
		if (exif == null) {
			try {
				exif = new ExifInterface(uri.getPath());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		Matrix matrix = new Matrix();

		if (exif != null) {
			// A missing tag yields -1. Only values 6, 3 and 8 rotate, and any other value leaves
			// the bitmap unrotated.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			if (orientation > 0) {
				if (orientation == 6) {
					matrix.postRotate(90);

				}
				else if (orientation == 3) {
					matrix.postRotate(180);

				}
				else if (orientation == 8) {
					matrix.postRotate(270);
				}
			}
		}
		Bitmap rotatedBitmap = null;

		/* rotate bitmap */
		if (resized != null) {

			rotatedBitmap = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(),
					resized.getHeight(), matrix, true);

		}

		return rotatedBitmap;

	}

	/**
	 * 이미지 리사이즈 메소드
	 */
	private static byte[] getResizedImageData(int originImageWidth, int originImageHeight,
			int wlimit, int hlimit, int sizeLimit, Uri imageUri, Context context) {

		// 줄이는 scale
		float scaleFactor = 1.0f;

		/*
		 * 이미지크기를 resize할때 테스트를 하면서 충분히 줄어들때까지 실행 그전까지는 계속 scale적용해서 줄인다.
		 */
		while (originImageWidth * scaleFactor > wlimit ||
				originImageHeight * scaleFactor > hlimit) {

			// Each pass shrinks by a quarter until both sides fit. For example, a 4000 px width
			// against a 2160 px limit passes 3000 and 2250 and stops at 0.421875 (1687 px). A
			// zero-sized image never enters the loop.
			scaleFactor *= 0.75f;
		}

		Log.v(TAG,
				"getResizedBitmap: " +
						"wlimit=" + wlimit + ", hlimit=" + hlimit + ", sizeLimit=" + sizeLimit
						+ ", width=" + originImageWidth + ", height=" +
						originImageHeight + ", initialScaleFactor=" + scaleFactor + ", uri=" +
						imageUri
				);

		try {

			Bitmap scaledBitmap = null;
			int sampleSize = 1;
			int attempts = 1;
			InputStream inputStream = null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			while (true) {
				try {
					// The stream is reopened on every attempt, because a failed decode has already
					// consumed the previous one.
					inputStream = context.getContentResolver().openInputStream(imageUri);
					// The same options object is reused, so after a successful decode outWidth and
					// outHeight hold the sampled size. The rescale check further down relies on
					// those values.
					options.inSampleSize = sampleSize;

					try {
						scaledBitmap = BitmapFactory.decodeStream(inputStream, null, options);

						// 디코딩할 수 없는 이미지
						if (scaledBitmap == null) {
							// An undecodable stream returns at once. Only an OutOfMemoryError is
							// retried.
							return null;
						}
					}
					catch (OutOfMemoryError e) {
						/*
						 * 고해상도 사진일 경우 BitmapFactory.decodeStream(...) 메서드에서
						 * OutOfMemoryError가 발생할 수 있습니다. 이럴경우에는 sampleSize를
						 * 증가시켜 다시 시도합니다.
						 */
						Log.w(TAG, "getResizedBitmap: img too large to decode (OutOfMemoryError), " +
								"may try with larger sampleSize. Curr sampleSize=" + sampleSize);

						// Each OutOfMemoryError doubles the sample size. With the cap of 6
						// attempts, sizes 1, 2, 4, 8 and 16 are tried before giving up.
						sampleSize = sampleSize * 2;
						attempts++;
					}
					finally {
						/*
						 * BitmapFactory.decodeStream(...) 을 call하고 Bitmapd을 받은후 Decode가 true이든 false이든 무조건 inputStream을 Close를 시켜 주도록 합니다.
						 */
						if (inputStream != null) {
							try {
								inputStream.close();
							}
							catch (IOException e) {
								Log.e(TAG, e.getMessage(), e);

							}
						}
					}
				}
				catch (FileNotFoundException e) {
					Log.e(TAG, e.getMessage(), e);
					return null;
				}

				if (scaledBitmap == null && attempts < NUMBER_OF_RESIZE_ATTEMPTS) {
					continue;
				}
				else {

					if (scaledBitmap == null) {

						if (attempts >= NUMBER_OF_RESIZE_ATTEMPTS) {
							Log.v(TAG,
									"getResizedImageData: gave up after too many attempts to " +
											"resize");
						}
						/*
						 * Unable to resize image - too big
						 */
						return null;
					}

					break;
				}
			}

			ByteArrayOutputStream outputStream = null;
			int quality = IMAGE_COMPRESSION_QUALITY;
			boolean tooBigImage = false;
			attempts = 1;

			while (true) {
				try {
					//지금 bitmap의 크기가 param으로 넘어온 원본 width,height 제한크기보다 큰경우
					if (options.outWidth > wlimit ||
							options.outHeight > hlimit ||
							(outputStream != null && outputStream.size() > sizeLimit)) {

						// The target size comes from the original dimensions times the current
						// scale factor, not from the decoded bitmap. The factor drops by a quarter
						// after every pass, so each retry is smaller than the last.
						int newWidth = (int) (originImageWidth * scaleFactor);
						int newHeight = (int) (originImageHeight * scaleFactor);

						Log.v(TAG,
								"getResizedImageData: retry scaling using Bitmap.createScaledBitmap: w=" +
										newWidth +
										", h=" + newHeight);

						/**
						 * scaledBitmap 의 사이즈를 선택적으로 다시 설정
						 */
						scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, newWidth, newHeight,
								/*filter*/false);

						if (scaledBitmap == null) {
							Log.v(TAG, "Bitmap.createScaledBitmap returned NULL!");
							// scaled bitmap is NULL
							return null;
						}
					}

					// A fresh buffer is needed on every pass so that size() reflects only this
					// compression.
					outputStream = new ByteArrayOutputStream();

					/**
					 * scaledBitmap 의 중복되는 부분의 데이터를 축출한다. 즉, 데이터를 압축한다.
					 */
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
					int size = outputStream.size();

					/**
					 * sizelimit 은 acceptable size를 의미한다.
					 */
					if (size > sizeLimit) {
						/*
						 * If the max file size is specified, make a relatively important change to
						 * the quality level.
						 */
						quality = (quality * sizeLimit) / size;
						if (quality < MINIMUM_IMAGE_COMPRESSION_QUALITY) {
							quality = MINIMUM_IMAGE_COMPRESSION_QUALITY;
						}

						Log.v(TAG, "getResizedImageData: compress(2) w/ quality=" + quality);

						outputStream = new ByteArrayOutputStream();
						scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
					}
				}
				catch (OutOfMemoryError e) {

					Log.w(TAG, "getResizedImageData - image too big (OutOfMemoryError), " +
							"will try  with smaller scale factor, cur scale factor: " + scaleFactor);

					/*
					 * fall through and keep trying with a smaller scale factor
					 */
				}

				Log.v(TAG, "attempt=" + attempts + " size=" +
						(outputStream == null ? 0 : outputStream.size()) + " width=" +
						originImageWidth * scaleFactor + " " +
						"height=" + originImageHeight * scaleFactor + " scaleFactor=" +
						scaleFactor + " quality=" + quality);

				scaleFactor *= 0.75;
				attempts++;
				// A null buffer means the compression never ran because of an OutOfMemoryError, so
				// it is counted as too big.
				tooBigImage =
						(outputStream == null || outputStream.size() > sizeLimit);

				/**
				 * 해당 로직은 (visual size 만큼의) data 축출이 sizeLimit 이하로 이루어지면 둘다 false 이므로 loop문을 이탈하고,
				 * 만약, 아직 sizeLimit 이상인데, forloop 문을 계속 반복한다. 이때는 NUMBER 번 이상 반복했으면 무한루프를  방지하기 위해 loop을
				 * 이탈한다.
				 */
				if (tooBigImage && attempts < NUMBER_OF_RESIZE_ATTEMPTS) {
					continue;
				}

				/**
				 * 탈출!
				 */
				break;
			}

			/**
			 * 사용이 끝난 scaledBitmap 을 메모리로부터 회수
			 */
			scaledBitmap.recycle();

			boolean image_too_big = tooBigImage;

			if (image_too_big) {
				Log.v(TAG, "getResizedImageData returning NULL because the result is too big: " +
						" requested max: " +
						sizeLimit +
						" actual: " + (outputStream == null ? 0 : outputStream.size()));

				return null;
			}
			else {
				return outputStream.toByteArray();
			}

		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return null;
	}

	/**
	 * 파노라마 사진의 비율보다 해당 가로 세로 비율이 더 크다면 true를 반환한다.
	 */
	public static boolean isPanoramaRatio(int width, int height) {
		int longEdge = (width > height ? width : height);
		int shortEdge = (width < height ? width : height);
		// Double division never throws. A zero short edge gives Infinity, which counts as a
		// panorama. Both edges zero gives NaN, which does not.
		double ratio = (double) longEdge / (double) shortEdge;

		// For example, 4000x1600 gives 2.5 and is a panorama, while 4000x2000 gives 2.0 and is
		// not.
		return ratio >= MIN_PANORAMA_RATIO;
	}

	/** 뷰어 액티비티에서 가로로 길게 된 파노라마일 경우 true를 return */
	public static boolean isHorizontalPanorama(int width, int height) {
		return width > height;
	}

	/** 뷰어 액티비티에서 세로로 길게 된 파노라마일경우 true를 return */
	public static boolean isVerticalPanorama(int width, int height) {
		return height > width;
	}

	/**
	 * Uri가 가리키는 실제 파일 경로로부터 ExifInterface를 가져옴
	 * 
	 * @param context
	 *            {@link Context} UI context
	 * @param photoUri
	 *            {@link Uri} uri of the file to be examined
	 * @return {@link ExifInterface} the interface
	 */
	public static ExifInterface getExifInterface(Context context, Uri photoUri) {
		ExifInterface exif = null;

		try {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			// Null is returned when the query gives no cursor or no row, or when any exception is
			// thrown, including one from a missing DATA column.
			Cursor cursor = context.getContentResolver().query(photoUri, filePathColumn,
					null, null, null);

			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						String imagePath = cursor.getString(cursor
								.getColumnIndexOrThrow(filePathColumn[0]));
						exif = new ExifInterface(imagePath);

					}
				}
				finally {
					// The cursor is closed on every path, including when an exception is thrown.
					cursor.close();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return exif;
	}

	public static Bitmap getBitmapFromParcelFileUri(Context context, Uri photoUri) {
		ParcelFileDescriptor parcelFileDescriptor = null;
		Bitmap bitmapFromUri = null;
		try {
			parcelFileDescriptor = context.getContentResolver().openFileDescriptor(photoUri, "r");
			// When decoding throws, the close after it is skipped and the finally block closes the
			// descriptor instead.
			bitmapFromUri = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor
					.getFileDescriptor());
			parcelFileDescriptor.close();
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to load image.", e);
			bitmapFromUri = null;
		}
		finally {
			try {
				if (parcelFileDescriptor != null) {
					parcelFileDescriptor.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Error closing ParcelFile Descriptor");
			}
		}
		return bitmapFromUri;
	}

}
