package stubs.http;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import stubs.Directory;

/**
 * Stand-in (not the product's code): the image server (profile images, kept in memory with their
 * upload time) and the sticker server (packs from the directory data, drawn as small PNGs here).
 * Image requests name their member by the enterkey and memberkey headers that the app sends.
 */
final class Images {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** A member's profile image; an empty file name and no bytes once it was deleted (the default image). */
    private static final class Image {
        final String fileName;
        final byte[] bytes;
        final long createdAt;

        Image(String fileName, byte[] bytes, long createdAt) {
            this.fileName = fileName;
            this.bytes = bytes;
            this.createdAt = createdAt;
        }
    }

    private final Directory directory;
    private final Map<Long, Image> profiles = new ConcurrentHashMap<>();

    Images(Directory directory) {
        this.directory = directory;
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    private static long parseDate(String text) {
        if (text == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text.replace("\"", "")).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The member that the enterkey and memberkey headers name, or null. */
    private Directory.Member caller(HttpHeaders headers) {
        Directory.Member member = directory.member(WebServer.number(headers.get("memberkey")));
        return member != null && member.company.enterpriseId == WebServer.number(headers.get("enterkey")) ? member : null;
    }

    private static JsonObject result(boolean result) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        return json;
    }

    private static String path(long memberKey) {
        return "/profile/" + memberKey + "/";
    }

    /** /latest: the keys of the caller's company whose image changed after lastestDate. */
    WebServer.Reply latest(HttpHeaders headers, Map<String, String> values) {
        Directory.Member caller = caller(headers);
        if (caller == null) {
            return WebServer.Reply.json(result(false));
        }
        long since = parseDate(values.get("lastestDate"));
        JsonArray keys = new JsonArray();
        for (Directory.Member member : caller.company.members) {
            Image image = profiles.get(member.mKey);
            if (image != null && image.createdAt > since) {
                keys.add(member.mKey);
            }
        }
        JsonObject json = result(true);
        json.add("data", keys);
        return WebServer.Reply.json(json);
    }

    /** /findImage: where each asked member's image lies; an empty filename for the default image. */
    WebServer.Reply find(HttpHeaders headers, Map<String, String> values) {
        Directory.Member caller = caller(headers);
        String asked = values.get("memberKeys");
        if (caller == null || asked == null) {
            return WebServer.Reply.json(result(false));
        }
        JsonArray data = new JsonArray();
        for (var key : JsonParser.parseString(asked).getAsJsonObject().getAsJsonArray("memberKeys")) {
            Directory.Member member = directory.member(key.getAsLong());
            if (member == null || member.company != caller.company) {
                continue;
            }
            Image image = profiles.get(member.mKey);
            JsonObject entry = new JsonObject();
            entry.addProperty("memberKey", member.mKey);
            entry.addProperty("host", WebServer.BASE);
            entry.addProperty("path", path(member.mKey));
            entry.addProperty("filename", image == null ? "" : image.fileName);
            data.add(entry);
        }
        JsonObject json = result(true);
        json.add("data", data);
        return WebServer.Reply.json(json);
    }

    /** /uploadImage: the multipart part fileUpload becomes the caller's profile image. */
    WebServer.Reply upload(FullHttpRequest request) throws IOException {
        Directory.Member caller = caller(request.headers());
        if (caller == null) {
            return WebServer.Reply.json(result(false));
        }
        HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
        try {
            InterfaceHttpData part = decoder.getBodyHttpData("fileUpload");
            if (!(part instanceof FileUpload)) {
                return WebServer.Reply.json(result(false));
            }
            String sent = URLDecoder.decode(((FileUpload) part).getFilename(), StandardCharsets.UTF_8);
            String extension = sent.contains(".") ? sent.substring(sent.lastIndexOf('.')) : ".jpg";
            long now = System.currentTimeMillis();
            Image image = new Image(caller.mKey + "_" + now + extension, ((FileUpload) part).get(), now);
            profiles.put(caller.mKey, image);
            JsonObject data = new JsonObject();
            data.addProperty("host", WebServer.BASE);
            data.addProperty("path", path(caller.mKey));
            data.addProperty("fileName", image.fileName);
            JsonObject json = result(true);
            json.add("data", data);
            return WebServer.Reply.json(json);
        } finally {
            decoder.destroy();
        }
    }

    /** /deleteImage: the caller goes back to the default image, which counts as a change for /latest. */
    WebServer.Reply delete(HttpHeaders headers) {
        Directory.Member caller = caller(headers);
        if (caller == null) {
            return WebServer.Reply.json(result(false));
        }
        profiles.put(caller.mKey, new Image("", null, System.currentTimeMillis()));
        return WebServer.Reply.json(result(true));
    }

    /** /adventiser: the stored image of the member key adventiserId. */
    WebServer.Reply advertiser(Map<String, String> values) {
        Image image = profiles.get(WebServer.number(values.get("adventiserId")));
        return image == null || image.bytes == null ? WebServer.Reply.notFound() : new WebServer.Reply(200, "image/jpeg", image.bytes);
    }

    /** /stickerfind: the pack list, or data null when the app already has this version. */
    WebServer.Reply stickerFind(Map<String, String> values) {
        Directory.Stickers stickers = directory.stickers;
        JsonObject json = new JsonObject();
        json.addProperty("result", "true");
        json.addProperty("version", stickers.version);
        json.add("data", stickers.version.equals(values.get("version")) ? JsonNull.INSTANCE : new Gson().toJsonTree(stickers.packs));
        return WebServer.Reply.json(json);
    }

    /**
     * A GET of a file: a profile image /profile/&lt;key&gt;/[thumb/]&lt;fileName&gt; with its createdAt header
     * (the thumbnail is the same image), a sticker pack &lt;id&gt;/&lt;id&gt;.zip or a sticker &lt;id&gt;/&lt;num&gt;.png.
     */
    WebServer.Reply file(String path) throws IOException {
        String[] parts = path.replaceAll("/+", "/").replaceFirst("^/", "").split("/");
        if (parts.length >= 3 && parts[0].equals("profile")) {
            Image image = profiles.get(WebServer.number(parts[1]));
            if (image == null || image.bytes == null || !image.fileName.equals(parts[parts.length - 1])) {
                return WebServer.Reply.notFound();
            }
            WebServer.Reply reply = new WebServer.Reply(200, "image/jpeg", image.bytes);
            reply.headers.put("createdAt", date(image.createdAt));
            return reply;
        }
        Directory.StickerPack pack = parts.length == 2 ? pack(parts[0]) : null;
        if (pack == null) {
            return WebServer.Reply.notFound();
        }
        if (parts[1].equals(pack.stickerID + ".zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (int num = 1; num <= pack.count; num++) {
                    zip.putNextEntry(new ZipEntry(num + ".png"));
                    zip.write(sticker(pack, num));
                    zip.closeEntry();
                }
            }
            return new WebServer.Reply(200, "application/zip", bytes.toByteArray());
        }
        int num = parts[1].endsWith(".png") ? (int) WebServer.number(parts[1].substring(0, parts[1].length() - 4)) : -1;
        return num >= 1 && num <= pack.count ? new WebServer.Reply(200, "image/png", sticker(pack, num)) : WebServer.Reply.notFound();
    }

    private Directory.StickerPack pack(String id) {
        for (Directory.StickerPack pack : directory.stickers.packs) {
            if (pack.stickerID.equals(id)) {
                return pack;
            }
        }
        return null;
    }

    /** Sticker num of a pack: a disc on a clear ground, its colour telling the stickers apart. */
    private static byte[] sticker(Directory.StickerPack pack, int num) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((pack.stickerID.hashCode() * 0.37f + num * 0.13f) % 1f, 0.7f, 0.9f));
        g.fillOval(8, 8, 80, 80);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
