/*
 * A centered toast whose view is inflated once in the constructor; show(String) puts the text into
 * that view's tv_chat_toast_msg and shows it for the short duration.
 */
package kr.pelvomex.k_messenger.ui.widget.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.GlobalApplication;

/**
 * 채팅 푸쉬 수신시 사용할 토스트
 */
public class ChatPushToast extends Toast {

	public ChatPushToast(Context context) {
		super(context);
		// Inflates from GlobalApplication.INSTANCE, not from the context argument, which goes only
		// to the Toast superclass.
		LayoutInflater inflater = LayoutInflater.from(GlobalApplication.INSTANCE);
		View toastLayout = inflater.inflate(R.layout.layout_push_toast, null);
		setView(toastLayout);
		setGravity(Gravity.CENTER, 0, 0);
	}
	
	public void show(String msg) {
		View toastLayout = getView();
		TextView tvmsg = (TextView) toastLayout.findViewById(R.id.tv_chat_toast_msg);
		tvmsg.setText(msg);
		setDuration(Toast.LENGTH_SHORT);
		show();
	}
	
	@Override
	public void show() {
		super.show();
	}
	
}
