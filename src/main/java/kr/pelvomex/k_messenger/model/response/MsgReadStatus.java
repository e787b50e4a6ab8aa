/*
 * Mutable pair of long identifiers, msgIdentity and readIdentity, filled through setters; both
 * read as 0 until set.
 */
package kr.pelvomex.k_messenger.model.response;

public class MsgReadStatus {
    private long msgIdentity;
    private long readIdentity;

    public long getReadIdentity() {
        return readIdentity;
    }

    public void setReadIdentity(long readIdentity) {
        this.readIdentity = readIdentity;
    }

    public long getMsgIdentity() {
        return msgIdentity;
    }

    public void setMsgIdentity(long msgIdentity) {
        this.msgIdentity = msgIdentity;
    }
}
