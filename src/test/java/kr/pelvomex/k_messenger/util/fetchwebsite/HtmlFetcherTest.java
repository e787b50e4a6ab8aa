package kr.pelvomex.k_messenger.util.fetchwebsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The link preview of a URL in a chat message, read from pages served on this machine.
 */
public class HtmlFetcherTest {
    private HttpServer server;
    private String base;

    /**
     * Every request to path gets the HTML as UTF-8 with status 200. The length sent is the byte
     * count rather than the char count, so non-ASCII text would still be framed correctly.
     */
    private void serve(String path, String html) {
        server.createContext(path, exchange -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, so base must be read back from getAddress after
        // create. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/news/today.html", "<html><head><title>Plain title</title>"
                + "<meta property=\"og:title\" content=\"Release day\">"
                + "<meta name=\"description\" content=\"The new version is out.\">"
                + "<meta property=\"og:image\" content=\"/img/cover.png\">"
                + "<link rel=\"shortcut icon\" href=\"../favicon.png\"></head>"
                + "<body><p>First paragraph.</p><p> </p><p>Second one.</p>"
                + "<img src=\"pics/a.png\"><img src=\"http://cdn.example/b.png\"></body></html>");
        serve("/bare", "<html><head><title>Bare page</title></head><body><div>no paragraphs</div></body></html>");
        server.createContext("/moved", exchange -> {
            // The Location is absolute and built from base, so the redirect works on whichever
            // port was picked.
            exchange.getResponseHeaders().set("Location", base + "/bare");
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // stop(0) does not wait for open exchanges, so teardown stays quick.
        server.stop(0);
    }

    @Test
    public void previewOfAPageHasTitleTextMainImageAndFavicon() throws Exception {
        String url = base + "/news/today.html";
        JResult result = new HtmlFetcher().fetchAndExtract(url, 5000, true);

        // The original URL is the one requested, not a resolved or redirected one.
        assertEquals(url, result.getOriginalUrl());
        assertEquals("Release day", result.getTitle());
        assertEquals("The new version is out.", result.getText());
        assertEquals(Arrays.asList("First paragraph.", "Second one."), result.getTextList());
        // "/img/cover.png" is rooted, so it resolves to the host root, giving base +
        // "/img/cover.png".
        assertEquals(base + "/img/cover.png", result.getImageUrl());
        // "../favicon.png" climbs from /news/ to the root, giving base + "/favicon.png".
        assertEquals(base + "/favicon.png", result.getFaviconUrl());
        assertEquals(2, result.getImages().size());
        // the page's own image paths, resolved the way WebsiteFetchAsyncTask does
        assertEquals(base + "/news/pics/a.png", SHelper.useDomainOfFirstArg4Second(url, result.getImages().get(0).src));
        assertEquals("http://cdn.example/b.png", SHelper.useDomainOfFirstArg4Second(url, result.getImages().get(1).src));
    }

    @Test
    public void aRedirectIsFollowedAndMissingPartsStayNull() throws Exception {
        JResult result = new HtmlFetcher().fetchAndExtract(base + "/moved", 5000, true);

        // The original URL stays /moved, while the title comes from /bare, the page reached after
        // the redirect.
        assertEquals(base + "/moved", result.getOriginalUrl());
        assertEquals("Bare page", result.getTitle());
        // The bare page has no description and no paragraphs, only a div. So the text is null,
        // while the text list is empty rather than null.
        assertNull(result.getText());
        assertNull(result.getImageUrl());
        assertNull(result.getFaviconUrl());
        assertEquals(0, result.getTextList().size());
    }
}
