package kr.pelvomex.k_messenger.util.fetchwebsite;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a web page and reads what a link preview shows of it.
 */
public class HtmlFetcher {

    /**
     * @param url     the page
     * @param timeout connect and read timeout in milliseconds
     * @param resolve whether redirects are followed to the final page
     */
    public JResult fetchAndExtract(String url, int timeout, boolean resolve) throws Exception {
        Document doc = Jsoup.connect(url).timeout(timeout).followRedirects(resolve).get();

        JResult result = new JResult();
        result.setOriginalUrl(url);

        String title = meta(doc, "og:title", false);
        result.setTitle(title != null ? title : emptyToNull(doc.title()));

        String text = meta(doc, "og:description", false);
        result.setText(text != null ? text : meta(doc, "description", false));

        List<String> textList = new ArrayList<>();
        for (Element p : doc.select("p")) {
            String paragraph = p.text().trim();
            if (!paragraph.isEmpty()) {
                textList.add(paragraph);
            }
        }
        result.setTextList(textList);

        result.setImageUrl(meta(doc, "og:image", true));

        Element icon = doc.selectFirst("link[rel~=(?i)^(shortcut )?icon$][href]");
        result.setFaviconUrl(icon == null ? null : emptyToNull(icon.absUrl("href")));

        List<ImageResult> images = new ArrayList<>();
        for (Element img : doc.select("img[src]")) {
            images.add(new ImageResult(img.attr("src")));
        }
        result.setImages(images);
        return result;
    }

    /**
     * The content of the meta tag with that property or name, made absolute when asked; null when
     * the page has none.
     */
    private static String meta(Document doc, String key, boolean absolute) {
        Element element = doc.selectFirst("meta[property=" + key + "][content], meta[name=" + key + "][content]");
        if (element == null) {
            return null;
        }
        return emptyToNull(absolute ? element.absUrl("content") : element.attr("content").trim());
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
