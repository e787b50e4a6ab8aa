package kr.pelvomex.k_messenger.model.response.GroupMap;

/**
 * Places member mKey in group g_id with a rank id, a role id and a position; isDefault marks the
 * member's main group.
 */
public class Relation {
    private long mKey;
    private long g_id;
    private long rank;
    private long role;
    private int pos;
    private int isDefault;

    public long getmKey() {
        return mKey;
    }

    public long getG_id() {
        return g_id;
    }

    public long getRank() {
        return rank;
    }

    public long getRole() {
        return role;
    }

    public int getPos() {
        return pos;
    }

    public int getIsDefault() {
        return isDefault;
    }
}
