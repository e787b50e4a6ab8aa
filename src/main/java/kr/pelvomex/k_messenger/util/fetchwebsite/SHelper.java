package kr.pelvomex.k_messenger.util.fetchwebsite;

import java.net.MalformedURLException;
import java.net.URL;

public class SHelper {

    /**
     * Reads path as a link on the page at urlForDomain: an absolute URL stays as it is, "/a.png"
     * takes that page's scheme and host, "a.png" or "../a.png" is relative to the page. A path
     * that cannot be read that way is returned unchanged.
     */
    public static String useDomainOfFirstArg4Second(String urlForDomain, String path) {
        try {
            return new URL(new URL(urlForDomain), path).toString();
        } catch (MalformedURLException e) {
            return path;
        }
    }
}
