package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * A member's new status message (3012); key is the member key.
 */
public class NickNameChange {
    private long key;
    private String nickName;

    public long getKey() {
        return key;
    }

    public String getNickName() {
        return nickName;
    }
}
