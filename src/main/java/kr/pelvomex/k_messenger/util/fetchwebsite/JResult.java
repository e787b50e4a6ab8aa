package kr.pelvomex.k_messenger.util.fetchwebsite;

import java.util.List;

/**
 * What a link preview shows of a web page. A value the page does not have stays null.
 */
public class JResult {
    private String originalUrl;
    private String title;
    private String text;
    private List<String> textList;
    private String imageUrl;
    private String faviconUrl;
    private List<ImageResult> images;

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The page's description.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The texts of the page's paragraphs, in page order.
     */
    public List<String> getTextList() {
        return textList;
    }

    public void setTextList(List<String> textList) {
        this.textList = textList;
    }

    /**
     * The page's main image (og:image), as an absolute URL.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFaviconUrl() {
        return faviconUrl;
    }

    public void setFaviconUrl(String faviconUrl) {
        this.faviconUrl = faviconUrl;
    }

    public List<ImageResult> getImages() {
        return images;
    }

    public void setImages(List<ImageResult> images) {
        this.images = images;
    }
}
