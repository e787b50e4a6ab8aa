package kr.pelvomex.k_messenger.util.fetchwebsite;

/**
 * An image found on a fetched page; src is the img tag's attribute as written there.
 */
public class ImageResult {
    public String src;

    public ImageResult(String src) {
        this.src = src;
    }
}
