package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * Chat server answer to the login (3004): socket session id, server number and heartbeat seconds.
 */
public class AuthResult {
    private String sid;
    private int serverNum;
    private boolean thirdParty;
    private int heartbeat;

    public String getSid() {
        return sid;
    }

    public int getServerNum() {
        return serverNum;
    }

    public boolean isThirdParty() {
        return thirdParty;
    }

    public int getHeartbeat() {
        return heartbeat;
    }
}
