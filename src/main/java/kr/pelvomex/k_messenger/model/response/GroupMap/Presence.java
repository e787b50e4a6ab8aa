/*
 * Holds one member's presence under an enterprise id and member key. Only the state s can change
 * after construction, through setS, for example from 1 to 3.
 */
package kr.pelvomex.k_messenger.model.response.GroupMap;

/**
 * A member's presence: s is 1 online, 2 busy, 3 away (0 offline).
 */
public class Presence {
    private long enterId;
    private long key;
    private int s;

    public Presence(long enterId, long key, int s) {
        this.enterId = enterId;
        this.key = key;
        this.s = s;
    }

    public long getKey() {
        return key;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }
}
