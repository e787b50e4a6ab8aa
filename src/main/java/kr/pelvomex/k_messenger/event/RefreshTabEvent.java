/*
 * Holds no fields; an instance carries only its type.
 */
package kr.pelvomex.k_messenger.event;

public class RefreshTabEvent {
    public RefreshTabEvent() {
    }
}
