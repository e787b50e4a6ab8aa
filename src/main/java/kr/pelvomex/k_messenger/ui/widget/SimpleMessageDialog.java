/*
 * Shows one string in a cancelable AlertDialog; newInstance stores the text, and onCreateDialog
 * passes it to the builder.
 */
package kr.pelvomex.k_messenger.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * 메시지를 표시하는 다이얼로그
 */
public class SimpleMessageDialog extends DialogFragment {
	private final static String TAG = "SimpleMessageDialog";
	
	private String mMessage = null;
    
	/**
	 * 인스턴스 생성 후 메시지를 세팅합니다.
	 */
	public static SimpleMessageDialog newInstance(String message) {
		SimpleMessageDialog dialog = new SimpleMessageDialog();
		dialog.setMessage(message);
		return dialog;
	}
	
	public void setMessage(String msg) {
		mMessage = msg;
	}
    
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// mMessage is read only here, so setMessage must be called before the dialog is created; a
		// later call does not change a dialog already shown.
		builder.setMessage(mMessage);
		builder.setCancelable(true);
		return builder.create();
	}
}
