/*
 * Mutable record of one receipt: its own identity, the message identity, the receiving member and
 * the receive date, all filled through setters.
 */
package kr.pelvomex.k_messenger.model.response;

import java.util.Date;

public class MsgRecvStatus {
    private long recvIdentity;
    private long msgIdentity;
    private long recvMember;
    /**
     * Null until setRecvDate is called, while the long fields default to 0.
     */
    private Date recvDate;

    public long getRecvIdentity() {
        return recvIdentity;
    }

    public void setRecvIdentity(long recvIdentity) {
        this.recvIdentity = recvIdentity;
    }

    public long getMsgIdentity() {
        return msgIdentity;
    }

    public void setMsgIdentity(long msgIdentity) {
        this.msgIdentity = msgIdentity;
    }

    public long getRecvMember() {
        return recvMember;
    }

    public void setRecvMember(long recvMember) {
        this.recvMember = recvMember;
    }

    public Date getRecvDate() {
        return recvDate;
    }

    public void setRecvDate(Date recvDate) {
        this.recvDate = recvDate;
    }
}
