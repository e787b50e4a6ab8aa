/*
 * Callback that receives a long result value after member info has been set.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

public interface OnSetMemberInfo {
    public void onSetMemberInfo(long resultMessage);
}
