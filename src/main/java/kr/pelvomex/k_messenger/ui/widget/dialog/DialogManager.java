package kr.pelvomex.k_messenger.ui.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.notification.CoolchatNotiManager;
import kr.pelvomex.k_messenger.ui.widget.adapter.ChatMemberAdapter;

/**
 * Static helpers with shared state: at most one progress dialog, one simple toast and one chat
 * toast are tracked at a time.
 */
public class DialogManager {

	private static final String TAG = "DialogManager";
	private static final String KEY_BUNDLE_TOAST_MSG = "toast_message";
	private static ProgressDialog progressDlg = null;

	private static Toast simpleToast;
	private static ChatPushToast chatPushToast;

	/**
	 * Receives toast requests posted from threads that are not the main thread. msg.obj must be a
	 * Context and the data bundle must hold KEY_BUNDLE_TOAST_MSG; anything else is logged and
	 * dropped.
	 */
	private static Handler toastHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj != null && (msg.obj instanceof Context) && msg.getData() != null && msg.getData().containsKey(KEY_BUNDLE_TOAST_MSG)) {
				Context c = (Context) msg.obj;
				String m = msg.getData().getString(KEY_BUNDLE_TOAST_MSG);
				if (simpleToast == null)
					simpleToast = new Toast(c);

				// Cancels the previous toast before replacing it, so a new message is shown at
				// once instead of queuing behind the old one.
				simpleToast.cancel();
				simpleToast = Toast.makeText(c, m, Toast.LENGTH_SHORT);
				simpleToast.show();

			} else
				Log.e("DialogManager", "toastHandler : invalid arguments");
			// Returning false also lets Handler.handleMessage run, which does nothing for a plain
			// Handler.
			return false;
		}
	});

	/**
	 * 사용자에게 질문을 하는 다이얼로그를 보여준다.
	 * 
	 * @param context 다이얼로그를 보여줄 context
	 * @param title 다이얼로그의 타이틀
	 * @param message 질문내용 메시지
	 * @param positiveButtonAction Positive 버튼을 눌렀을때 발생할 액션
	 * @param negativeButtonAction Negative 버튼을 눌렀을때 발생할 액션
	 * */
	public static void showQuestionDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveButtonAction, DialogInterface.OnClickListener negativeButtonAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.button_confirm), positiveButtonAction);
		// A non-null negative action gets the "remove" label. Null gives a cancel button that only
		// dismisses.
		if (negativeButtonAction != null) {
			builder.setNegativeButton(context.getString(R.string.button_remove), negativeButtonAction);
		} else {
			builder.setNegativeButton(context.getString(R.string.button_cancel), null);
		}

		builder.setCancelable(true);

		builder.show();
	}

	/**
	 * 사용자에게 질문을 하는 다이얼로그를 보여준다.
	 * 
	 * @param context 다이얼로그를 보여줄 context
	 * @param title 다이얼로그의 타이틀
	 * @param message 질문내용 메시지
	 * @param positiveText positive 버튼의 텍스트
	 * @param positiveButtonAction Positive 버튼을 눌렀을때 발생할 액션
	 * @param negativeButtonAction Negative 버튼을 눌렀을때 발생할 액션
	 * */
	public static void showQuestionDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positiveButtonAction, DialogInterface.OnClickListener negativeButtonAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveText, positiveButtonAction);
		if (negativeButtonAction != null) {
			builder.setNegativeButton(context.getString(R.string.button_remove), negativeButtonAction);
		} else {
			builder.setNegativeButton(context.getString(R.string.button_cancel), null);
		}

		builder.setCancelable(true);

		builder.show();
	}

	/**
	 * <pre>
	 * 프로그레스 다이얼로그를 보여줍니다.
	 * 다이얼로그가 이미 생성되어 있으면 타이틀과 메시지는 바뀌지 않습니다.
	 * </pre>
	 * 
	 * @param context 다이얼로그를 보여줄 context
	 * @param title 다이얼로그의 타이틀
	 * @param message Progressbar의 불확정 모드 타이틀
	 * */
	public static void showProgressDialog(Context context, String title, String message) {
		// Title and message are set only when the dialog is created. A later call while it exists
		// shows it again with the old text, unless it belongs to another activity.
		// The dialog's context wraps the one it was made with.
		Context base = progressDlg != null ? ((ContextWrapper) progressDlg.getContext()).getBaseContext() : null;
		Activity owner = base instanceof Activity ? (Activity) base : null;
		if (owner != null && owner != context) {
			if (!owner.isFinishing() && !owner.isChangingConfigurations() && progressDlg.isShowing()) {
				progressDlg.dismiss();
			}
			progressDlg = null;
		}
		if (progressDlg == null) {
			progressDlg = new ProgressDialog(context);
			progressDlg.setTitle(title);
			progressDlg.setMessage(message);
			progressDlg.setIndeterminate(true);
			progressDlg.setCancelable(false);
		}

		progressDlg.show();
	}

	/**
	 * <pre>
	 * 프래그레스 다이얼로그를 보여줍니다. 다이얼로그가 생성이 안되어있으면 만들고 만들어저있으면 메시지만 변경합니다.
	 * </pre>
	 * 
	 * @param context 다이얼로그를 보여줄 context
	 * @param title 다이얼로그의 타이틀
	 * @param message Progressbar의 불확정 모드 타이틀
	 * */
	public static void showProgressingDialog(Context context, String title, String message) {
		// Shown only when created here; later calls just update the message, so this suits
		// changing progress text.
		if (progressDlg == null) {
			progressDlg = new ProgressDialog(context);
			progressDlg.setTitle(title);
			progressDlg.setIndeterminate(true);
			progressDlg.setCancelable(false);
			progressDlg.show();
		}

		progressDlg.setMessage(message);
	}

	/**
	 * <pre>
	 * 취소 가능한 progress dialog를 띄웁니다.
	 * 다이얼로그가 이미 생성되어 있으면 메시지만 변경합니다.
	 * </pre>
	 * 
	 * @param context 해당 dialog가 포함된 액티비티
	 * @param title 해당 dialog의 타이틀
	 * @param message Progressbar의 불확정 모드 타이틀
	 * @param onCancelListener 해당 dialog에 적용할 BackKey.Cancel listener
	 * */
	public static void showProgressDialog(Context context, String title, String message, DialogInterface.OnCancelListener onCancelListener) {
		// The cancel listener and the cancelable flag apply only if this call creates the dialog.
		// If another overload created it first, back does not cancel it.
		if (progressDlg == null) {
			progressDlg = new ProgressDialog(context);
			progressDlg.setTitle(title);
			progressDlg.setIndeterminate(true);
			progressDlg.setCancelable(true);
			progressDlg.setOnCancelListener(onCancelListener);

			progressDlg.show();
		}

		progressDlg.setMessage(message);
	}

	/**
	 * 다이얼로그를 해제합니다.
	 * */
	public static void dismissProgressDialog() {
		// The reference is cleared even when the dialog is not showing, so the next show call
		// builds a fresh dialog with the new context and title.
		if (progressDlg != null) {
			if (progressDlg.isShowing()) {
				progressDlg.dismiss();
			}

			progressDlg = null;
		}
	}

	/**
	 * 일반적인 simpleToast를 띄웁니다.
	 * */
	public static void showSimpleToast(Context context, String msg) {
		// Off the main thread, the toast request is handed to toastHandler on the main looper.
		if (isMainThread()) {
			if (simpleToast == null)
				simpleToast = new Toast(context);

			simpleToast.cancel();
			simpleToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			simpleToast.show();
		} else {
			Bundle b = new Bundle();
			b.putString(KEY_BUNDLE_TOAST_MSG, msg);
			Message message = new Message();
			message.obj = context;
			message.setData(b);
			toastHandler.sendMessage(message);
		}
	}

	/**
	 * 채팅 푸쉬 수신시 채팅Toast를 보여줍니다.
	 * 
	 * 
	 * @param context 해당 dialog가 포함될 액티비티
	 * @param msg 해당 toast의 메시지
	 * @param id
	 * @param alertType
	 **/
	public static void showChatToast(final Context context, final String msg, long id, int alertType) {
		// The toast is posted and shown later on the main thread. The notification below runs
		// immediately on the calling thread, so it can come before the toast.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Cancels the current chat toast so only one is ever on screen.
				if (chatPushToast != null) {
					chatPushToast.cancel();
					chatPushToast = null;
				}

				chatPushToast = new ChatPushToast(context);
				chatPushToast.show(msg);
			}
		});

		CoolchatNotiManager.getInstance().notifyTalkEvent(context, msg, id, alertType);
	}

	public static void showPushDialog(Context context, String msg, long id, int alertType) {
		// NEW_TASK is required because context may not be an Activity. ChatPushDialog reads
		// "message"; "Id" and "alertType" reach MainActivity through its show button.
		context.startActivity(new Intent(context, ChatPushDialog.class).putExtra("message", msg).putExtra("Id", id).putExtra("alertType", alertType).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * 유저프로필을 보여줍니다.
	 * 
	 * @param activity 프로파일에서 채팅버튼을 눌러 채팅방에 들어갈 때 상위 액티비티를 지정하기 위한 속성입니다.
	 * @param member 화면에 보여줄 맴버
	 */
	public static void showProfileDialog(BaseActionBarChattingActivity activity, Member member) {
		new ProfileDialog(activity, member.getUniqueId()).show();
	}

	/**
	 * 공지사항 다이얼로그를 보여줍니다.
	 * 
	 * @param id 표시할 공지번호
	 * @param title 표시할 공지사항의 타이틀
	 * @param content 표시할 공지사항의 contents
	 */
	public static void showServerNoticeDialog(FragmentManager fragmentManager, long id, String title, String content) {
		// Showing a DialogFragment on a destroyed FragmentManager throws, so the notice is skipped
		// and logged.
		if (fragmentManager.isDestroyed()) {
			Log.e("DialogManager", "showServerNoticeDialog (line 155): Activity has been destroyed");
		} else {
			Bundle bundle = new Bundle();
			bundle.putLong("key", id);
			bundle.putString("title", title);
			bundle.putString("content", content);

			ServerNoticeDialog serverNoticeDialog = ServerNoticeDialog.newInstance(bundle);
			serverNoticeDialog.show(fragmentManager, "serverNoticeFragment");
		}
	}

	/**
	 * 시스템에서 보내주는 errcode에 해당하는 toast를 보여준다.
	 * 
	 * @param context 다이얼로그를 보여줄 context
	 * @param errCode 출력할 error code
	 * */
	public static void showErrorToast(Context context, int errCode) {
		if (context == null) {
			Log.e(TAG, "showErrorToast (line 182): context is null");
			return;
		}

		// The default text includes the code, and known codes override it. For example, 600 shows
		// the service-expired text, while 7 keeps the generic text with 7 in it.
		String message = context.getString(R.string.err_show_error_code, errCode);
		switch (errCode) {
		case CoolchatDef.NO_ENTERPRISE:
			message = context.getString(R.string.err_no_enterprise);
			break;
		case CoolchatDef.NO_MEMBER:
			message = context.getString(R.string.err_no_member);
			break;
		case CoolchatDef.PWD_MISMATCH:
			message = context.getString(R.string.err_pwd_mismatch);
			break;
		case CoolchatDef.SERVICE_EXPIRATION:
			message = context.getString(R.string.err_service_expired);
			break;
		case CoolchatDef.SERVER_MAINTENANCE:
			message = context.getString(R.string.err_service_maintenance);
			break;
		case CoolchatDef.NOT_ENOUGH_APP_VERSION:
			message = context.getString(R.string.err_not_enough_app_version);
			break;

		case CoolchatDef.FAIL_GET_SERVER_INFO:
			message = context.getString(R.string.error_fail_get_server_info);
			break;
		}
		showSimpleToast(context, message);
	}

	private static boolean isMainThread() {
		// A thread without a Looper counts as not main, so its toast goes through toastHandler.
		if (Looper.myLooper() != null) {
			return Looper.myLooper() == Looper.getMainLooper();
		} else {
			return false;
		}
	}

	/**
	 * Lists the given members in a dialog that closes on an outside touch.
	 */
	public static void showRecipientDialog(Context context, HashMap<Long, MemberInfo> memberInfos) {
		ListView list = new ListView(context);
		ChatMemberAdapter adapter = new ChatMemberAdapter(context, R.layout.li_groupmap_member, memberInfos, true, false);
		list.setAdapter(adapter);
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.message_reader)).
				setView(list).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}
}
