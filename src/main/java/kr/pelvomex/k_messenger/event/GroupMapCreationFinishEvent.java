/*
 * Carries one success flag as a public field with no getter; toString prints its value.
 */
package kr.pelvomex.k_messenger.event;

public class GroupMapCreationFinishEvent {

    public boolean isSuccess;

    public GroupMapCreationFinishEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    @Override
    public String toString() {
        return "GroupMapCreationFinishEvent{" +
                "isSuccess=" + isSuccess +
                '}';
    }
}
