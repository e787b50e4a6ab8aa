/*
 * Starts a JDK HttpServer on a local free port before each test and stops it after. Each test
 * sends requests through UrlConnectionBuilder and checks both what the server saw and what the
 * builder read back. /echo answers with JSON holding the method, content type, enterkey header,
 * decoded form body and decoded query, and adds a fixed createdAt header. /s/s.zip serves a
 * two-entry zip, whose entries the builder returns with each entry's bytes in its extra field.
 */
package kr.pelvomex.k_messenger.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.pelvomex.k_messenger.model.request.BasicNameValuePair;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until GlobalApplication compiles
public class UrlConnectionBuilderTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // starts. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with what it received: method, the enterkey header, the form or query values.
        server.createContext("/echo", exchange -> {
            // getRawQuery keeps the query encoded, so it is decoded below the same way as the
            // form.
            String query = exchange.getRequestURI().getRawQuery();
            // The whole body is read before answering. A GET sends no body, so form comes out as
            // an empty string.
            String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject answer = new JSONObject();
            try {
                answer.put("method", exchange.getRequestMethod())
                        .put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"))
                        .put("enterkey", exchange.getRequestHeaders().getFirst("enterkey"))
                        .put("form", URLDecoder.decode(form, "UTF-8"))
                        .put("query", query == null ? "" : URLDecoder.decode(query, "UTF-8"));
            } catch (Exception e) {
                // Checked exceptions from building the answer are wrapped so they leave the
                // handler unchecked.
                throw new RuntimeException(e);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            // The header value keeps its quotes, and the POST test reads it back quotes included.
            exchange.getResponseHeaders().add("createdAt", "\"2024-01-02T03:04:05.000Z\"");
            // The length is the byte count of the UTF-8 body, not its char count, because the
            // echoed form holds Hangul.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange, so the client sees the whole response.
            exchange.close();
        });
        server.createContext("/s/s.zip", exchange -> {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // Leaving the try block closes the zip stream, which writes the zip's end records
            // before its size is taken below.
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("1.png"));
                out.write(new byte[]{1, 2, 3});
                out.putNextEntry(new ZipEntry("2.png"));
                // The second entry is 70000 bytes, and the GET test checks that it arrives whole.
                out.write(new byte[70000]);
            }
            // The content length is the size of the finished zip, known only after the stream has
            // been closed above.
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void formPostWithHeadersReachesServerAndItsJsonIsReadBack() throws Exception {
        // enterkey goes out as a request header, and the server echoes it back to show it was
        // sent.
        List<BasicNameValuePair> headers = Arrays.asList(new BasicNameValuePair("enterkey", "7"));
        // The value mixes a Hangul syllable, a space, & and =. The server decodes the whole form
        // text at once, so the expected string shows the pairs joined by & in the order given.
        List<BasicNameValuePair> values = Arrays.asList(new BasicNameValuePair("companyCode", "가 b&c=d"),
                new BasicNameValuePair("osName", "android"));

        UrlConnectionBuilder.UrlConnectionData data = new UrlConnectionBuilder(base + "/echo")
                .setMethod("POST").setHeaders(headers).setValues(values).execute();

        JSONObject json = data.getJSONObject();
        assertEquals("POST", json.getString("method"));
        // startsWith allows a charset suffix after the form type.
        assertTrue(json.getString("contentType").startsWith("application/x-www-form-urlencoded"));
        assertEquals("7", json.getString("enterkey"));
        assertEquals("companyCode=가 b&c=d&osName=android", json.getString("form"));
        // ImageLoaderService looks the profile image date up as "createdAt".
        assertEquals("\"2024-01-02T03:04:05.000Z\"", data.getHeaderFields().get("createdAt").get(0));
    }

    @Test
    public void getSendsValuesAsQueryAndGivesZipEntriesWithTheirBytes() throws Exception {
        // For GET the values go out as the query string, which the server decodes before echoing
        // it.
        JSONObject json = new UrlConnectionBuilder(base + "/echo").setMethod("GET")
                .setValues(Arrays.asList(new BasicNameValuePair("lang", "ko"))).execute().getJSONObject();
        assertEquals("GET", json.getString("method"));
        assertEquals("lang=ko", json.getString("query"));

        // Entries come back in the order they were written to the zip.
        List<ZipEntry> entries = new UrlConnectionBuilder(base + "/s/s.zip").setMethod("GET").execute().getZipEntryList();
        assertEquals("1.png", entries.get(0).getName());
        assertArrayEquals(new byte[]{1, 2, 3}, entries.get(0).getExtra());
        assertEquals(70000, entries.get(1).getExtra().length);
    }

    /**
     * Reads in 4 KB steps until read returns -1 at the end of the stream, so an empty body gives
     * an empty array.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
