/*
 * Callback that carries one chat message string to a chat event handler.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

public interface onChatEvent {

    void onChatEvent(String message);
}
