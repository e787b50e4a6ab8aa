/*
 * Request for a room's talk log that pairs the room number with a TalkLogOption; both are fixed at
 * construction.
 */
package kr.pelvomex.k_messenger.model.request;

public class ReqTalkLog {

    private long room;
    private TalkLogOption optioon;

    public ReqTalkLog(long room, TalkLogOption optioon) {
        this.room = room;
        this.optioon = optioon;
    }

    public long getRoom() {
        return room;
    }

    public TalkLogOption getOptioon() {
        return optioon;
    }

}
