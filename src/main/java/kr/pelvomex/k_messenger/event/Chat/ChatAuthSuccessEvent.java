package kr.pelvomex.k_messenger.event.Chat;

/**
 * Marks a successful login to the chat server. It carries nothing: its receivers only need to hear
 * of it.
 */
public class ChatAuthSuccessEvent {
}
