package kr.pelvomex.k_messenger.model.request;

/**
 * A name and a value of an HTTP request: a header, or a form or query value.
 */
public class BasicNameValuePair {
    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
