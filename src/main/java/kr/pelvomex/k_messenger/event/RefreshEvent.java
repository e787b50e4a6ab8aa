/*
 * Carries an ArrayList of member keys as one event; the constructor and getter use ArrayList
 * rather than List, so other list types must be copied into one first.
 */
package kr.pelvomex.k_messenger.event;

import java.util.ArrayList;

public class RefreshEvent {
    private ArrayList<Long> memberKeyList;

    public RefreshEvent(ArrayList<Long> memberKeyList) {
        this.memberKeyList = memberKeyList;
    }

    public ArrayList<Long> getMemberKeyList() {
        return memberKeyList;
    }

    @Override
    public String toString() {
        return "RefreshEvent{" +
                "memberKeyList=" + memberKeyList +
                '}';
    }
}
