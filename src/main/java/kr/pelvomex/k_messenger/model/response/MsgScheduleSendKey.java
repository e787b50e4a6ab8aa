/*
 * Mutable pair of long keys, sKey and mKey, set and read through getsKey/setsKey and
 * getmKey/setmKey.
 */
package kr.pelvomex.k_messenger.model.response;

public class MsgScheduleSendKey {
    private long sKey;
    private long mKey;

    public long getsKey() {
        return sKey;
    }

    public void setsKey(long sKey) {
        this.sKey = sKey;
    }

    public long getmKey() {
        return mKey;
    }

    public void setmKey(long mKey) {
        this.mKey = mKey;
    }
}
