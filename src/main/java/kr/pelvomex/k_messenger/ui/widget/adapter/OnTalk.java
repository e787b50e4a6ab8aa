/*
 * Callback that receives a result message string from a talk action.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

public interface OnTalk {
    public void onTalk(String resultMessage);
}
