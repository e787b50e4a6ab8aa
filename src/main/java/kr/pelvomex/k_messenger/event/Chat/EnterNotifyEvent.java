/*
 * Pairs a title with an integer notification id so both travel together as one event.
 */
package kr.pelvomex.k_messenger.event.Chat;

public class EnterNotifyEvent {
    private String title;
    private int notiId;

    public EnterNotifyEvent(String title, int notiId) {
        this.title = title;
        this.notiId = notiId;
    }

    public String getTitle() {
        return title;
    }

    public int getNotiId() {
        return notiId;
    }

    @Override
    public String toString() {
        // The title is put in quotes, so a null title prints as 'null' inside quotes.
        return "EnterNotifyEvent{" +
                "title='" + title + '\'' +
                ", notiId=" + notiId +
                '}';
    }
}
