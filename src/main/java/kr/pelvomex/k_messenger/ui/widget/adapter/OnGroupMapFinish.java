/*
 * Callback that reports a finished organization-map sync, with its scroll and status flags.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

public interface OnGroupMapFinish {
	public void onGroupMapFinish(boolean isFirstSync, boolean needScrollTop, int allSyncStatus);
}
