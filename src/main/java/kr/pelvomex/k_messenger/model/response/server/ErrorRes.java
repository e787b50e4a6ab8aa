package kr.pelvomex.k_messenger.model.response.server;

/**
 * Outcome of a gateway request: errorCode 0 on success, else the server's code (100000 when the
 * gateway could not be reached), with the help page url the server may give.
 */
public class ErrorRes {
    private int errorCode;
    private String url;

    public ErrorRes(int errorCode, String url) {
        this.errorCode = errorCode;
        this.url = url;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getUrl() {
        return url;
    }
}
