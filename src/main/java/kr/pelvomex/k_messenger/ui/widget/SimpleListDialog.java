/*
 * Shows a cancelable AlertDialog listing strings. newInstance stores the items and the click
 * listener in fields, and onCreateDialog passes both to AlertDialog.Builder.setItems, so the
 * listener receives the index of the tapped item.
 */
package kr.pelvomex.k_messenger.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Simple 리스트를 표시하는 다이얼로그
 */
public class SimpleListDialog extends DialogFragment {
	private final static String TAG = "SimpleListDialog";
	
	private String[] mItems = null;
    private DialogInterface.OnClickListener mListener = null;

    public static SimpleListDialog newInstance(String[] items, DialogInterface.OnClickListener listener) {
        SimpleListDialog dialog = new SimpleListDialog();
        dialog.setItems(items);
        dialog.setListener(listener);
        return dialog;
    }

    public void setItems(String[] items) {
        mItems = items;
    }

	public void setListener(DialogInterface.OnClickListener l) {
		mListener = l;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Items and listener are read only when the dialog is created, so setItems and setListener
        // must be called before it is shown.
        builder.setItems(mItems, mListener);
		builder.setCancelable(true);
		
		return builder.create();
	}
}
