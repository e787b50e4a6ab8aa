/*
 * Wraps one SchoolAccountUnlink response object as an event.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.SchoolAccountUnlink;

public class SchoolAccountUnlinkEvent {
    private SchoolAccountUnlink schoolAccountUnlink;

    /**
     * Stores the given object as is; a null argument is accepted, later returned by the getter and
     * printed as null by toString.
     */
    public SchoolAccountUnlinkEvent(SchoolAccountUnlink schoolAccountUnlink) {
        this.schoolAccountUnlink = schoolAccountUnlink;
    }

    public SchoolAccountUnlink getSchoolAccountUnlink() {
        return schoolAccountUnlink;
    }

    @Override
    public String toString() {
        return "SchoolAccountUnlinkEvent{" +
                "schoolAccountUnlink=" + schoolAccountUnlink +
                '}';
    }
}
