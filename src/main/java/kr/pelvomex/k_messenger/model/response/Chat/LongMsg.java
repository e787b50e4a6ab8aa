package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * Full body of a long chat (3032), as the sender stored it.
 */
public class LongMsg {
    private String body;

    public String getBody() {
        return body;
    }
}
