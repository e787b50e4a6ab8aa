package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * A chat the server refused; only passed on and logged.
 */
public class ErrorTalk {
}
