/*
 * Callback with no arguments, fired when a list has finished loading.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

public interface OnLoadListFinish {
	public void onLoadListFinish();
}
