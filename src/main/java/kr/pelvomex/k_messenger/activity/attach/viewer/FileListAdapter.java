package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.attach.file.FileBoxInfo;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * 로컬 스토리지의 파일 목록을 리스트 형태로 보여줄 때 사용되는 Adapter.<br>
 * <b>일반적인 사용 절차</b>
 * <ol>
 * <li>생성자 호출</li>
 * <li>파일을 보여줄 ListView 에 Adapter 연결</li>
 * <li>목록에 보여질 파일을 {@link #setData(ArrayList)} 를 이용해 파일 정보 등록</li>
 * <li>{@link #setCheckMode(boolean)} 에 {@code true} 전달 (혹은 {@code false})</li>
 * <li>Item 클릭 시 {@link #toggleItemChecked(View, int)} 를 이용해 Item 의 Checked 상태 변경</li>
 * </ol>
 */
public class FileListAdapter extends BaseAdapter {

	//region 상수
	private static final String TAG = "FileChooserAdapter";

	/** {@link SimpleDateFormat} 에서 파일 목록에 표시할 날짜 형식 */
	private static final String DATE_FORMAT = "yyyy.MM.dd";

	private static final long SIZE_1_KB = 1024;
	/**
	 * 1,048,576 bytes.
	 */
	private static final long SIZE_1_MB = SIZE_1_KB * SIZE_1_KB;
	//endregion
	
	////////////////////////////////////////////////////////////////////////////////
	//region 유틸
	private class ViewHolder {
		ImageView ivIcon;
		TextView tvFileName;
		TextView tvFileSize;
		View vCheckBox;
		TextView tvDate;
	}

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<FileBoxInfo> mData = null;
	/**
	 * 체크된 item 의 위치 목록.
	 */
	private HashSet<Integer> mCheckedHash = new HashSet<Integer>();
	private boolean mIsCheckMode = false;
	private DisplayImageOptions mDisplayOptions = null;
	private SimpleDateFormat mDateFormat = null;
	//endregion

	public FileListAdapter(Context context, ArrayList<FileBoxInfo> data) {
		mContext = context;
		mData = data;
		init();
	}

	//region 데이터 조작

	public ArrayList<FileBoxInfo> getData() {
		return mData;
	}

	/**
	 * Adapter 의 데이터를 등록하거나 선택을 초기화한다.
	 * @param data ListView 에 표시될 파일 정보
	 */
	public void setData(ArrayList<FileBoxInfo> data) {
		mData = data;
		if (mCheckedHash == null) {
			mCheckedHash = new HashSet<Integer>();
		}
		// Stored positions refer to rows of the old list, so a new list always starts with nothing
		// checked.
		mCheckedHash.clear();
		notifyDataSetChanged();
	}

	//endregion

	private void init() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mCheckedHash = new HashSet<Integer>();

		// ImageLoader 에 사용될 Option 각각 초기화
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// resetViewBeforeLoading clears a recycled row's old picture before a new load starts.
		// IN_SAMPLE_POWER_OF_2 and RGB_565 keep thumbnails small in memory.
		builder.resetViewBeforeLoading(true);
		builder.delayBeforeLoading(0);
		builder.considerExifParams(true);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		mDisplayOptions = builder.build();
		
		mDateFormat = new SimpleDateFormat(DATE_FORMAT);
	}

	//region ListView Checked Control
	/**
	 * 체크 여부를 표시할 ListView 에 대해 요청.<br>
	 * @param isChecked ListView 를 체크할 수 있게 표시할 것이면 {@code true}
	 */
	public void setCheckMode(boolean isChecked) {
		mIsCheckMode = isChecked;
		notifyDataSetChanged();
		if (mCheckedHash == null) {
			mCheckedHash = new HashSet<Integer>();
		}
		// Entering or leaving check mode always drops the previous selection.
		mCheckedHash.clear();
	}

	public boolean isCheckMode() {
		return mIsCheckMode;
	}

	/**
	 * 파라미터로 전달받은 View 의 위치의 선택 상태를 토글.
	 * @param view Item 에 대한 View
	 * @param position View 의 위치
	 */
	public void toggleItemChecked(View view, int position) {
		// Positions are indices into mData. The row's check box is updated directly, without
		// notifyDataSetChanged(), so view must be the row that getView() built for this position,
		// with its ViewHolder tag.
		boolean isChecked = mCheckedHash.contains(position);
		if (isChecked) {
			mCheckedHash.remove(position);
		} else {
			mCheckedHash.add(position);
		}
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.vCheckBox.setSelected(!isChecked);
	}

	/**
	 * 해당 위치의 Item 선택 여부 확인.
	 * @param position 확인할 item 의 Position
	 * @return 
	 * 해당 위치의 선택 여부, 
	 * {@code true} 이면 선택 상태
	 */
	public boolean isItemChecked(int position) {
		return mCheckedHash.contains(position);
	}

	/**
	 * 체크된 item 의 개수
	 * @return 0 이상의 값<br>{@link #mCheckedHash} 가 {@code null} 일 경우 {@code 0} 우선 반환.
	 */
	public int getCheckedItemCount() {
		return mCheckedHash != null ? mCheckedHash.size() : 0;
	}

	/**
	 * {@link #mCheckedHash} 를 참조하여 체크 된 item 의 Uri 목록 반환.
	 * @return {@link FileListAdapter} 가 표시하고 있던 목록 중 체크된 {@link Uri} 를 반환합니다.
	 */
	public ArrayList<Uri> getCheckedFileUris() {
		ArrayList<Uri> checkedFileUris = new ArrayList<Uri>();
		// Order follows HashSet iteration, not list order. Each checked position appears only
		// once.
		Iterator<Integer> iterator = mCheckedHash.iterator();
		while (iterator.hasNext()) {
			int position = iterator.next();
			FileBoxInfo fileInfo = (FileBoxInfo) getItem(position);
			Uri fileUri = Uri.fromFile(new File(fileInfo.getPath()));
			checkedFileUris.add(fileUri);
		}

		return checkedFileUris;
	}

	/**
	 * {@link #mCheckedHash} 를 참조하여 체크 된 item 의 {@link File} 목록 반환.
	 * @return {@link FileListAdapter} 가 표시하고 있던 목록 중 체크된 {@link File} 을 반환합니다.
	 */
	public ArrayList<File> getCheckedFiles() {
		ArrayList<File> checkedFileUris = new ArrayList<File>();
		// Same order rule as getCheckedFileUris(): set order, no duplicates.
		Iterator<Integer> iterator = mCheckedHash.iterator();
		while (iterator.hasNext()) {
			int position = iterator.next();
			FileBoxInfo fileInfo = (FileBoxInfo) getItem(position);
			File file = new File(fileInfo.getPath());
			checkedFileUris.add(file);
		}

		return checkedFileUris;
	}
	//endregion

	//region ListView Adapter Functions
	@Override
	public int getCount() {
		// A null list is treated as empty.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		// A ViewHolder tag is attached only when a row is inflated. Recycled rows keep their old
		// contents, so every field below is set again on each call.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_file_list, parent, false);
			ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon_list_item_file_chooser);
			TextView tvFileName = (TextView) convertView.findViewById(R.id.tv_file_name_list_item_file_chooser);
			TextView tvFileSize = (TextView) convertView.findViewById(R.id.tv_file_size_list_item_file_chooser);
			View vCheckBox = convertView.findViewById(R.id.v_checkbox_list_item_file_chooser);

			viewHolder = new ViewHolder();
			viewHolder.ivIcon = ivIcon;
			viewHolder.tvFileName = tvFileName;
			viewHolder.tvFileSize = tvFileSize;
			viewHolder.vCheckBox = vCheckBox;
			convertView.setTag(viewHolder);
		}
		
		FileBoxInfo fileInfo = (FileBoxInfo) getItem(position);
		viewHolder = (ViewHolder) convertView.getTag();
        String name = fileInfo.getFileDisplayName();
		long size = fileInfo.getSize();
		fileInfo.getModifiedAt();
		String strSize = null;
		if(size >= SIZE_1_MB){
			// From SIZE_1_MB up, sizes show one decimal in MB: 1,572,864 bytes gives "1.5 MB".
			// Below that they round to whole KB: 2,560 bytes gives "3 KB", and 1,048,575 bytes
			// gives "1024 KB". String.format uses the default locale, so the decimal separator may
			// be a comma.
			float convertedSize = (float) size / SIZE_1_MB;
			strSize = String.format("%.1f", convertedSize) + " MB";
		} else {
			float convertedSize = (float) size / SIZE_1_KB;
			strSize = String.format("%.0f", convertedSize) + " KB";
		}

		viewHolder.tvFileName.setText(name);
		viewHolder.tvFileSize.setText(strSize);
		if (mIsCheckMode) {
			// Folders never show a check box, even in check mode.
			viewHolder.vCheckBox.setVisibility(fileInfo.isFolder() ? View.GONE : View.VISIBLE);
			viewHolder.vCheckBox.setSelected(mCheckedHash.contains(position));
		} else {
			viewHolder.vCheckBox.setVisibility(View.GONE);
		}

		ImageLoader.getInstance().cancelDisplayTask(viewHolder.ivIcon);
		if (fileInfo.isFolder()) {
			viewHolder.ivIcon.setImageResource(R.drawable.ico_folder);
		} else {
			int iconResId = getIconResIdByFileExtension(name);
			// The type icon is set first. For image files, ImageLoader then loads the file itself
			// into the same view as its thumbnail.
			viewHolder.ivIcon.setImageResource(iconResId);

			boolean isAsyncLoading = shouldLoadImageAsync(name);
			if (isAsyncLoading) {
				// ImageLoader tracks the target view, so a recycled row ends up showing the file
				// most recently requested for it.
				ImageLoader.getInstance().displayImage("file://" + fileInfo.getPath(), viewHolder.ivIcon, mDisplayOptions);
			}
		}

		return convertView;
	}

	private boolean shouldLoadImageAsync(String name) {
		String extension = CommonUtils.getFileExtension(name);
		return CommonUtils.isImageFIle(extension);
	}

	private int getIconResIdByFileExtension(String name) {
		String extension = CommonUtils.getFileExtension(name);
		// Matching is case-insensitive, and any extension not listed falls back to ico_etc.
		// extension must be non-null here.
		// tif, tga and psd get the image icon too, though no viewer of this app opens them.
		if (extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tga") || extension.equalsIgnoreCase("psd")) {
			return R.drawable.ico_img;
		}
		switch (CommonUtils.getFileType(name)) {
			case IMAGE:
				return R.drawable.ico_img;
			case VIDEO:
				return R.drawable.ico_video;
			case SOUND:
				return R.drawable.ico_sound;
			case ZIP:
				return R.drawable.ico_zip;
			case DOCUMENT:
				return R.drawable.ico_document;
			default:
				return R.drawable.ico_etc;
		}
	}
	//endregion
}
