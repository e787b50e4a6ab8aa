/*
 * Callback that reports a new nickname for the member with the given key.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

public interface OnNickNameChanged {
	public void onNickNameChanged(long key, String nickName);
}
