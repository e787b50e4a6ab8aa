/*
 * Holds a member's contact details. The member key and name are fixed at construction, while
 * changepass, cell, office and email have setters, so one instance can be edited field by field
 * before it is sent back.
 */
package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * A member's contact details (3015), also sent back edited (3016) with changepass, the digest of a
 * new password, when one is set.
 */
public class MemberInfoDetail {
    /**
     * memberKey and name have no setters, so an edited copy keeps the member and name it was built
     * with.
     */
    private long memberKey;
    private String name;
    private String changepass;
    private String cell;
    private String office;
    private String email;

    /**
     * Each field takes its argument as given, and nothing here checks for null.
     */
    public MemberInfoDetail(long memberKey, String name, String changepass, String cell, String office, String email) {
        this.memberKey = memberKey;
        this.name = name;
        this.changepass = changepass;
        this.cell = cell;
        this.office = office;
        this.email = email;
    }

    public long getMemberKey() {
        return memberKey;
    }

    public String getName() {
        return name;
    }

    public String getChangepass() {
        return changepass;
    }

    public void setChangepass(String changepass) {
        this.changepass = changepass;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
