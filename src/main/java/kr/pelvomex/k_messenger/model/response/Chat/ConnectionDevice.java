package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * A device logged in with the user's account (3027); type is "PC", "Android" or "iOS".
 */
public class ConnectionDevice {
    private String type;
    private String name;
    private String sid;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSid() {
        return sid;
    }
}
