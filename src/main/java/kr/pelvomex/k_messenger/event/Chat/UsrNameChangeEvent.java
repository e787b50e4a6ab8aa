/*
 * Carries one user name string as an event; toString wraps it in single quotes, so a null name
 * shows as 'null'.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class UsrNameChangeEvent {

    private String usrName;

    public UsrNameChangeEvent(String usrName) {
        this.usrName = usrName;
    }

    public String getUsrName() {
        return usrName;
    }

    @Override
    public String toString() {
        return "UsrNameChangeEvent{" +
                "usrName='" + usrName + '\'' +
                '}';
    }
}
