package kr.pelvomex.k_messenger.model.response.GroupMap;

/**
 * A member's status message (/groupinfo "nickname"); key is the member key.
 */
public class GroupNickName {
    private long key;
    private String nickName;

    public long getKey() {
        return key;
    }

    public String getNickName() {
        return nickName;
    }
}
