package kr.pelvomex.k_messenger.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * Action menu shown for one chat bubble. Which items appear and which are enabled depends on the
 * message type and on where its file exists locally, so setChatIdAndType must be called before the
 * dialog is shown.
 */
public class BubbleActionDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "BubbleActionDialog";
	
	public static final int TYPE_TEXT_MESSAGE		= 1;
	public static final int TYPE_IMAGE_FILE_MESSAGE	= 2; // with 저장/공유
	public static final int TYPE_FILE_MESSAGE		= 3; // with 저장/공유
	public static final int TYPE_STICKER			= 4; // 스티커메시지(없음) 저장,공유할 액션 없음.
	
	private int mType 					= TYPE_TEXT_MESSAGE;
	private OnBubbleActionListener mListener 	= null;
	private long mChatId				= -1;
	private boolean isSecretRoom;

	/**
	 * 이 클래스에서 사용자와의 인터랙션을 처리하는 리스너 인터페이스
	 *
	 */

	public interface OnBubbleActionListener {
		public void onMessageSaveSDCard(long chatId);
		public void onMessageShare(long chatId);

		public void onMessageCopy(long chatId);
		public void onMessageViewInfo(long chatId);

		public void onMessageDownload(long chatId);
		public void onCheckRecipients(long chatId);

	}

	/**
	 * Set the type of bubble
	 * 
	 * @param chatId    chat message id
	 * @param type		type is TEXT, STICKER, IMAGE_FILE, FILE
	 * @param isSecretRoom	whether the chat room is a secret room
	 */
	public void setChatIdAndType(long chatId, int type, boolean isSecretRoom) {
		mChatId = chatId;
		mType  = type;
		this.isSecretRoom = isSecretRoom;
	}
	
	/**
	 * Set a listener of the events from users 
	 * 
	 * @param l		리스너 객체
	 */
	public void setListener(OnBubbleActionListener l) {
		mListener = l;
	}
	
	/**
	 * 이 다이얼로그를 생성한다.
	 */
	@Override
	@NonNull 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_bubble_action, null);
		ListView listView= (ListView)v.findViewById(R.id.lv_bubble_action);
		listView.setOnItemClickListener(this);
		listView.setAdapter(createAdapter(mType));
		
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity()).setView(v);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Items are added in a fixed order: download, then save, info and share, then copy, then check
	 * recipients.
	 */
	public MyAdapter createAdapter(int type) {
		ArrayList<ListItem> data = new ArrayList<ListItem>();	

		boolean isSaveEnable = isSaveSDCardEnable(mChatId, type);
		boolean isShareEnable = isShareEnable(mChatId, type);
		boolean isDownloadEnable = isDownloadEnable(mChatId, type);

		if ((type == TYPE_IMAGE_FILE_MESSAGE || mType == TYPE_FILE_MESSAGE) && isDownloadEnable) {
			data.add(new ListItem(getActivity().getString(R.string.bubble_action_download), true));
		}

		if (type == TYPE_IMAGE_FILE_MESSAGE || mType == TYPE_FILE_MESSAGE) {
			data.add(new ListItem(getActivity().getString(R.string.bubble_action_save_sd_card), isSaveEnable));
			data.add(new ListItem(getActivity().getString(R.string.bubble_action_view_file_info),isViewInfoEnable(mChatId, type)));
			data.add(new ListItem(getActivity().getString(R.string.bubble_action_share),isShareEnable));
		}
		if(type == TYPE_TEXT_MESSAGE) {
			data.add(new ListItem(getActivity().getString(R.string.bubble_action_copy), isCopyEnable(mChatId, type)));
		}

		// Check recipients is always listed and enabled, so the list is never empty.
		data.add(new ListItem(getActivity().getString(R.string.bubble_action_check_recipients), true));

		return new MyAdapter(getActivity(), data, type);
	}

	/**
	 * Actions are matched by the displayed title, ignoring case, so every action title string must
	 * stay distinct.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyAdapter myAdapter = (MyAdapter)parent.getAdapter();
		String itemTitle = myAdapter.getTitle(position);
		
		if (itemTitle == null) {
			Log.w(TAG, "onItemClick() : title is null");
			return;	
		}
		
		// The tag is the Boolean stored in getView. A disabled item only closes the dialog and
		// never reaches the listener.
		boolean enable = (Boolean)view.getTag();
		if (enable == false) {	// 해당 동작 비활성화 상태
			dismiss();
			return;
		}
		
		if (getString(R.string.bubble_action_save_sd_card).equalsIgnoreCase(itemTitle)) {
			// Without a listener the tap does nothing, but the dialog is still dismissed below.
			if (mListener != null) {
				mListener.onMessageSaveSDCard(mChatId);
			}
		}
		else if (getString(R.string.bubble_action_copy).equalsIgnoreCase(itemTitle)) {
			if (mListener != null) {
				mListener.onMessageCopy(mChatId);
			}
		}
		else if (getString(R.string.bubble_action_view_file_info).equalsIgnoreCase(itemTitle)) {
			if (mListener != null) {
				mListener.onMessageViewInfo(mChatId);
			}
		}
		else if (getString(R.string.bubble_action_share).equalsIgnoreCase(itemTitle)) {
			if (mListener != null) {
				mListener.onMessageShare(mChatId);
			}
		}
		else if (getString(R.string.bubble_action_download).equalsIgnoreCase(itemTitle)) {
			if (mListener != null) {
				mListener.onMessageDownload(mChatId);
			}
		}
		else if (getString(R.string.bubble_action_check_recipients).equalsIgnoreCase(itemTitle)) {
			if (mListener != null) {
				mListener.onCheckRecipients(mChatId);
			}
		}
		else {
			Log.w(TAG, "unknown action : " + itemTitle);
		}
		dismiss();
	}
	
	/**
	 * Has no effect; check recipients is always enabled in createAdapter.
	 */
	@Deprecated
	public void setEnableCheckRecipients(boolean isEnable) {
	}

	/**
	 * Saving is offered only when the file is in the cache and not already in the file box.
	 */
	private boolean isSaveSDCardEnable(long chatId, int type) {
		if (type == TYPE_TEXT_MESSAGE || type == TYPE_STICKER) {
			return false;
		}

		boolean isInFileBoxDir = CommonUtils.isFileInFileBoxDirectory(getActivity(), chatId);
		boolean isInCacheDir = CommonUtils.isFileInCacheDirectory(getActivity(), chatId);
		return !isInFileBoxDir && isInCacheDir;
	}
	
	/**
	 * 비밀 대화방에서는 공유할 수 없습니다.<br>
	 * 텍스트 메시지는 항상 공유 가능하고, 그 밖의 메시지는
	 * 파일함에 있거나 원본 파일 경로가 있을 때만 공유 가능합니다.
	 */
	private boolean isShareEnable(long chatId, int type) {
		// Checked first, so in a secret room even text messages cannot be shared.
		if (isSecretRoom) {
			return false;
		}

		if (type == TYPE_TEXT_MESSAGE) {
			return true;
		}

		boolean isInFileBoxDir = CommonUtils.isFileInFileBoxDirectory(getActivity(), chatId);

		String originUri = ChatMsgDataHandler.getOriginUri(getActivity(), chatId);
		String filePath = CommonUtils.findFilePathByOriginUri(getActivity(), originUri);

        if (isInFileBoxDir || filePath != null) {
			return true;
        }
        else {
            return false;
        }
	}

	/**
	 * Same file rule as sharing, but without the secret room check, and stickers are not excluded
	 * here.
	 */
	private boolean isViewInfoEnable(long chatId, int type) {
		if (type == TYPE_TEXT_MESSAGE) {
			return false;
		}

		boolean isInFileBoxDir = CommonUtils.isFileInFileBoxDirectory(getActivity(), chatId);

		String originUri = ChatMsgDataHandler.getOriginUri(getActivity(), chatId);
		String filePath = CommonUtils.findFilePathByOriginUri(getActivity(), originUri);

		if (isInFileBoxDir || filePath != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 다운로드를 할 수 없는 경우는 다음과 같습니다.<br><br>
	 * <li> - 텍스트/스티커 메시지일 때<br>
	 * <li> - 파일이 이미 파일함 또는 캐시에 있을 때<br>
	 * <li> - 원본 파일 경로가 있을 때<br><br>
	 *
	 * <li> 그 밖의 다른 경우는 다운로드가 가능합니다.
	 */
	private boolean isDownloadEnable(long chatId, int type) {
		// Download is offered only when the file is in neither the file box nor the cache and has
		// no resolvable origin path.
		if (type == TYPE_TEXT_MESSAGE || type == TYPE_STICKER) {
			return false;
		}

		boolean isInFileBoxDir = CommonUtils.isFileInFileBoxDirectory(getActivity(), chatId);
		boolean isInCacheDir = CommonUtils.isFileInCacheDirectory(getActivity(), chatId);

		String originUri = ChatMsgDataHandler.getOriginUri(getActivity(), chatId);
		String filePath = CommonUtils.findFilePathByOriginUri(getActivity(), originUri);

		if (isInFileBoxDir || isInCacheDir || filePath != null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * 메시지 복사를 할 수 없는 경우는 다음과 같습니다.<br><br>
	 * <li> - 텍스트 메시지가 아닐 경우<br><br>
	 *
	 * <li> 그 밖의 다른 경우는 복사가 가능합니다.
	 */
	private boolean isCopyEnable(long chatId, int type) {
		if (type == TYPE_TEXT_MESSAGE) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * getItemId always returns 0, so items are identified by position and title only.
	 */
	class MyAdapter extends BaseAdapter {
		Context context = null;
		ArrayList<ListItem> mData = null;
		LayoutInflater inflater	= null;
		int		type = 0;
		
		public MyAdapter(Context context, ArrayList<ListItem> data, int type) {
			this.context = context;
			mData = data;
			this.type = type;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public String getTitle(int position) {
			if (mData == null) {
				return null;
			}
			return mData.get(position).title;
		}

		@Override
		public int getCount() {
			if (mData == null) {
				return 0;
			}
			
			return mData.size() ;
		}

		@Override
		public Object getItem(int position) {
			if (mData == null) {
				return null;
			}
			
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// Recycled rows are reused, so the title, enabled state and tag are all reset on
				// every bind below.
				convertView = inflater.inflate(R.layout.list_item_bubble_action, null);
			}

			ListItem data = (ListItem)getItem(position);
			String title = data.title;
			
			final TextView titleView = (TextView)convertView.findViewById(R.id.tv_title_bubble_action);
			titleView.setText(title);

			convertView.setEnabled(data.isEnable);
			// onItemClick에서 활성화 여부를 확인하기 위해 태그로 저장
			convertView.setTag(convertView.isEnabled());

			return convertView;
		}
	}

	class ListItem {
		String title;
		boolean isEnable;
		
		public ListItem(String title, boolean isEnable) {
			this.title 	= title;
			this.isEnable 	= isEnable;
		}
	}
}
