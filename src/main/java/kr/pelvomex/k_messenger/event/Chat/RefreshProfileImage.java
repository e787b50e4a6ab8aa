/*
 * Pairs an enterId with a memberKey, both int, as one event.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class RefreshProfileImage {

    private int enterId;
    private int memberKey;

    /**
     * The argument order is enterId then memberKey; both are int, so swapped arguments still
     * compile.
     */
    public RefreshProfileImage(int enterId, int memberKey) {
        this.enterId = enterId;
        this.memberKey = memberKey;
    }

    public int getEnterId() {
        return enterId;
    }

    public int getMemberKey() {
        return memberKey;
    }

    @Override
    public String toString() {
        return "RefreshProfileImage{" +
                "memberKey=" + memberKey +
                ", enterId=" + enterId +
                '}';
    }
}
