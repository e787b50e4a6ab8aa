/*
 * CursorAdapter for a three-column grid of square thumbnails over a MediaStore cursor with _ID and
 * DATA columns. It keeps checked row positions in insertion order; the activity toggles them and
 * then refreshes the list. For each bound cell, a background task finds the display URI: the
 * MediaStore thumbnail file if it exists, otherwise the original. The URI is cached by image id
 * and passed to Universal Image Loader. The image id is also stored as the ImageView's tag, so a
 * late result for a recycled cell is dropped.
 */
package kr.pelvomex.k_messenger.activity.attach.image;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import kr.pelvomex.k_messenger.R;

public class SquareThumbnailAdapter extends CursorAdapter {
	private static final String TAG = "ThumbnailAdapter";
	
	/**
	 * Each cell is screen width / NUM_OF_COLUMNS tall.
	 */
	private static final int NUM_OF_COLUMNS = 3;
	
	private Context mContext = null;
	private AbsListView.LayoutParams mParams = null;
	private LayoutInflater mInfalter = null;
	
	private DisplayImageOptions mDisplayOptions;
	
	/**
	 * Checked cursor positions. Insertion order is the order returned by getCheckedFilePath.
	 * Positions refer to this adapter's cursor, and a new adapter starts empty.
	 */
	private LinkedHashSet<Integer> mCheckedPositionHash = null;
	
	/**
	 * Image id to resolved URI. It is written on pool threads and read on the main thread, so
	 * every access is synchronized on the map.
	 */
	private HashMap<String, String> uriCache;
	
	public SquareThumbnailAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
		
		init();
	}
	
	public SquareThumbnailAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mContext = context;
		
		init();
	}

	public SquareThumbnailAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mContext = context;
		
		init();
	}
	
	private void init() {
		mCheckedPositionHash = new LinkedHashSet<Integer>();
		mInfalter = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		DisplayImageOptions displayOptions = null;
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.resetViewBeforeLoading(true);
		builder.delayBeforeLoading(0);
		builder.considerExifParams(true);
		// Power-of-two sampling and RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) keep
		// decoded thumbnails small in memory.
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		builder.cacheInMemory(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);

		displayOptions = builder.build();
		mDisplayOptions = displayOptions;
		
		generateSqarueLayoutParams();
		
		uriCache = new HashMap<String, String>();
	}
	
	private void generateSqarueLayoutParams() {
		WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Example: a 1080 px wide screen gives 360 px tall cells; width fills the column.
		final int size = metrics.widthPixels / NUM_OF_COLUMNS;

		mParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);
	}
	
	/**
	 * Updates the clicked cell's checkbox at once. The caller also calls notifyDataSetChanged so
	 * the other cells rebind.
	 */
	public void toggleItemChecked(View itemView, int position) {
		if (mCheckedPositionHash == null) {
			Log.e(TAG, "setItemChecked() : nullpointerException");
			return;
		}
		
		boolean checked = false;
		
		if (mCheckedPositionHash.contains(position)) {
			mCheckedPositionHash.remove(position);
			checked = false;
		} else {
			mCheckedPositionHash.add(position);
			checked = true;
		}
		
		// Expects a view built by newView, which carries a ViewHolder tag.
		ViewHolder holder = (ViewHolder) itemView.getTag();
		holder.vCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
	}
	
	public int getCheckedItemCount() {
		if (mCheckedPositionHash == null) {
			return 0;
		}
		
		return mCheckedPositionHash.size();
	}
	
	public boolean isItemChecked(int position) {
		if (mCheckedPositionHash == null) {
			return false;
		}
		
		return mCheckedPositionHash.contains(position);
	}
	
	public ArrayList<String> getCheckedFilePath() {
		ArrayList<String> result = new ArrayList<String>();
		
		for (Integer i : mCheckedPositionHash) {
			// getItem moves the shared cursor to row i before the read.
			Cursor cursor = (Cursor) getItem(i);
			result.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
		}
		
		return result;
	}
	
	class ViewHolder {
		ImageView ivThumb;
		View vCheckBox;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInfalter.inflate(R.layout.grid_item_thumbnail, parent, false);
		v.findViewById(R.id.rl_root_grid_item_thumbnail).setLayoutParams(mParams);
		
		ImageView thumb = (ImageView) v.findViewById(R.id.iv_grid_item_thumbnail);
		View checkbox = v.findViewById(R.id.ll_grid_item_thumbnail_check);
		ViewHolder holder = new ViewHolder();
		
		holder.ivThumb = thumb;
		holder.vCheckBox = checkbox;
		
		v.setTag(holder);
		
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		// The cursor's row equals the adapter position, so the checked state is looked up by
		// position.
		int position = cursor.getPosition();
		
		String filePath =  cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		String id =  cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		
		
		boolean isChecked = mCheckedPositionHash.contains(position);
		holder.vCheckBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		
		loadImage(context, holder.ivThumb, id, filePath);
		
	}

	/**
	 * Holds the ImageView weakly, so a pending task does not keep a discarded cell alive.
	 */
	class ThumbnailUriAsyncTask extends AsyncTask<String, Void, String> {
		private Context context;
		private String imageId;
		private WeakReference<ImageView> imageView;
		
		public ThumbnailUriAsyncTask(Context context, ImageView imageView, String imageId) {
			this.context = context;
			this.imageView = new WeakReference<ImageView>(imageView);
			this.imageId = imageId;
		}

		@Override
		protected void onPreExecute() {
			// The tag is set on the main thread before the work starts; onPostExecute compares
			// against it.
			imageView.get().setTag(imageId);
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Original image path; it is replaced below when a thumbnail file exists.
			String filePath = params[0];
			
			String result = null;
			Cursor cursor = null;
			try {
				if(imageId != null) {
					String[] projection = { MediaStore.Images.Thumbnails.DATA };
					// Looks up the MediaStore thumbnail row for this image id.
					cursor = context.getContentResolver().query(
							    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Thumbnails.IMAGE_ID+"=?", new String[]{imageId},
							    null);
					
					// 썸네일 파일이 존재하면 원본 대신 썸네일 경로를 사용한다.
					if (cursor != null && cursor.moveToFirst()) {
					    int column_index = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
					    String thumbnailPath = cursor.getString(column_index);

					    if(thumbnailPath != null) {
					    	File file = new File(thumbnailPath);
					    	boolean fileExists = file.exists();
					    	if(fileExists) {
					    		filePath = thumbnailPath;
					    	}
					    }
					}
				}
				
				// Falls back to the original file when no thumbnail row or file exists.
				result = "file://" + filePath;
				
				synchronized (uriCache) {
					// Cached even for the fallback, so later binds of this id skip the query.
					uriCache.put(imageId, result);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// A query failure yields null, and onPostExecute then displays nothing.
				return null;
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(result != null) {
				ImageView imageView = this.imageView.get();
				if (imageView == null) {
					return;
				}
				
				String imageViewTag = (String) imageView.getTag();
				
				// 재사용된 뷰에 다른 이미지가 표시되지 않도록 태그를 확인한다.
				if (imageId.equals(imageViewTag)) {
					ImageLoader.getInstance().displayImage(result, imageView, mDisplayOptions);
				}
			}
		}
	}
	
	private void loadImage(Context context, ImageView imageView, String imageId, String filePath) {
		// On a cache hit, the tag is set before display so a pending task for another id on this
		// view is ignored. On a miss, a task runs on the thread pool so several cells resolve in
		// parallel instead of serially.
		String uri;
		synchronized (uriCache) {
			uri = uriCache.get(imageId);
		}
		if(uri != null) {
			imageView.setTag(imageId);
			ImageLoader.getInstance().displayImage(uri, imageView, mDisplayOptions);
		} else {
			new ThumbnailUriAsyncTask(context, imageView, imageId)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
		}
		
	}
	
	
	private Handler mImageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			return false;
		}
	});
}
