package stubs.http;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.ssl.SslHandler;
import stubs.Directory;

/**
 * Stand-in for the product's HTTPS servers (not the product's code), written from what the app sends and
 * reads. One HTTPS server on 127.0.0.1:443 answers for every host the app calls: the gateway
 * (https://gw.messenger.example: /app/server, /app/update, /app/notice), the group server (/groupmap,
 * /groupinfo), the image server (/latest, /findImage, /uploadImage, /deleteImage, /adventiser and the image
 * files), the sticker server (https://sticker-cdn.example: /stickerfind, packs and images) and the web server
 * (the notice pages, /api/qna). /app/server hands out this server as the group, image, web and service
 * notice server, and the chat and file stand-ins' addresses. Its data and the state shared with the chat
 * stand-in come from {@link Directory}. The test JVM maps the names to 127.0.0.1 (-Djdk.net.hosts.file) and
 * trusts the certificate that {@link Tls} makes.
 */
public class WebServer {

    static final String BASE = "https://gw.messenger.example";

    /** A response: status, content type, body and extra headers (names sent as written). */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                    + escape(title) + "</h1>" + body + "</body></html>";
            return new Reply(status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Directory directory;
    private final Images images;
    /** What /api/qna received, one map of form values per post. */
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    private String chatAddress;
    private String fileAddress;
    private EventLoopGroup group;
    private Channel channel;

    public WebServer(Directory directory) {
        this.directory = directory;
        this.images = new Images(directory);
    }

    /**
     * Serves HTTPS on port 443 of the loopback address that the run's hosts file gives gw.messenger.example
     * (127.0.0.1 in stubs/hosts; another 127.x address lets two runs on one machine each have their own);
     * /app/server hands out the given chat and file addresses ("host:port").
     */
    public void start(String chatAddress, String fileAddress) throws Exception {
        String address = java.net.InetAddress.getByName("gw.messenger.example").getHostAddress();
        this.chatAddress = chatAddress;
        this.fileAddress = fileAddress;
        SSLContext ssl = Tls.serverContext();
        group = new NioEventLoopGroup(2);
        try {
            channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            SSLEngine engine = ssl.createSSLEngine();
                            engine.setUseClientMode(false);
                            ch.pipeline().addLast(new SslHandler(engine), new HttpServerCodec(),
                                    new HttpObjectAggregator(4 << 20), new Handler());
                        }
                    }).bind(address, 443).sync().channel();
        } catch (Exception e) {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            throw new IllegalStateException("The HTTPS stand-in cannot listen on " + address + ":443 (binding port 443 needs root, "
                    + "and no other server may hold the port): " + e, e);
        }
    }

    /** The file of the certificate this server presents, for a second JVM of the app to trust. */
    public java.nio.file.Path certificate() {
        return Tls.certificateFile();
    }

    /** Makes this JVM trust a running stand-in's certificate (a second JVM of the app uses the first one's servers). */
    public static void trust(java.nio.file.Path certificate) throws Exception {
        Tls.trust(certificate);
    }

    public void stop() {
        if (channel != null) {
            channel.close().syncUninterruptibly();
            channel = null;
        }
        if (group != null) {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            group = null;
        }
    }

    private final class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            Reply reply;
            try {
                reply = route(request);
            } catch (Exception e) {
                reply = new Reply(500, "text/plain; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(reply.body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type).setInt(HttpHeaderNames.CONTENT_LENGTH, reply.body.length);
            reply.headers.forEach(response.headers()::set);
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            HttpUtil.setKeepAlive(response, keepAlive);
            var written = ctx.writeAndFlush(response);
            if (!keepAlive) {
                written.addListener(ChannelFutureListener.CLOSE);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }

    private Reply route(FullHttpRequest request) throws Exception {
        QueryStringDecoder uri = new QueryStringDecoder(request.uri());
        Map<String, String> values = values(request, uri);
        switch (uri.path()) {
            case "/app/server":
                return serverInfo(values);
            case "/app/update":
                return update();
            case "/app/notice":
                return serverNotice(values);
            case "/groupmap":
                return groupMap(values);
            case "/groupinfo":
                return groupInfo(values);
            case "/latest":
                return images.latest(request.headers(), values);
            case "/findImage":
                return images.find(request.headers(), values);
            case "/uploadImage":
                return images.upload(request);
            case "/deleteImage":
                return images.delete(request.headers());
            case "/adventiser":
                return images.advertiser(values);
            case "/stickerfind":
                return images.stickerFind(values);
            case "/manage/notice/mobileList":
                return noticePage(values);
            case "/manage/notice/mobileServiceList":
                return serviceNoticePage();
            case "/api/qna":
                feedback.add(values);
                return Reply.json(result("true"));
            default:
                return images.file(uri.path());
        }
    }

    /** Query parameters and, unless the body is multipart, the form-encoded (UTF-8) body values. */
    private static Map<String, String> values(FullHttpRequest request, QueryStringDecoder uri) {
        Map<String, String> values = new HashMap<>();
        uri.parameters().forEach((name, list) -> values.put(name, list.get(0)));
        String type = request.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
        if (request.content().isReadable() && !type.startsWith("multipart/")) {
            String body = request.content().toString(StandardCharsets.UTF_8);
            new QueryStringDecoder(body, StandardCharsets.UTF_8, false).parameters()
                    .forEach((name, list) -> values.put(name, list.get(0)));
        }
        return values;
    }

    static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Whether dotted version a is lower than b, number by number (a missing number is 0, one not a number -1). */
    private static boolean lower(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject result(String result) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        return json;
    }

    private static Reply failure(String codeName, int code) {
        JsonObject json = result("false");
        json.addProperty(codeName, code);
        return Reply.json(json);
    }

    private static Reply success(JsonElement data) {
        JsonObject json = result("true");
        json.add("data", data);
        return Reply.json(json);
    }

    /**
     * /app/server: the company's servers and settings; errorCode 1 for an unknown company, the company's errorCode,
     * or 602 when the app's version is lower than app.minVersion.
     */
    private Reply serverInfo(Map<String, String> values) {
        Directory.Company company = directory.company(values.getOrDefault("companyCode", ""));
        if (company == null || company.errorCode != 0) {
            return failure("errorCode", company == null ? 1 : company.errorCode);
        }
        if (lower(values.getOrDefault("version", ""), directory.app.minVersion)) {
            return failure("errorCode", 602);
        }
        JsonObject data = new JsonObject();
        data.addProperty("chatServer", chatAddress);
        data.addProperty("fileServer", fileAddress);
        data.addProperty("groupServer", BASE);
        data.addProperty("imageServer", BASE);
        data.addProperty("webServer", BASE);
        data.addProperty("serviceNotiServer", BASE);
        data.addProperty("cryptType", company.cryptType);
        data.addProperty("messagePeriod", company.messagePeriod);
        data.addProperty("chatPeriod", company.chatPeriod);
        data.addProperty("filePeriod", company.filePeriod);
        data.addProperty("transferLimit", company.transferLimit);
        data.addProperty("msgTransferLimit", company.msgTransferLimit);
        data.addProperty("useSecretChat", company.useSecretChat);
        data.addProperty("existNotice", company.existNotice);
        return success(data);
    }

    private Reply update() {
        return success(new Gson().toJsonTree(directory.app));
    }

    private Reply serverNotice(Map<String, String> values) {
        Directory.Company company = directory.company(values.getOrDefault("companyCode", ""));
        if (company == null || directory.serverNotice == null) {
            return Reply.json(result("false"));
        }
        return success(new Gson().toJsonTree(directory.serverNotice));
    }

    /**
     * The member that a group server request names: by the chat session (sId), else by enterpriseCode,
     * memberID and the password digest. Else the failure code: that of Directory.check, or 2 for an unknown sId.
     */
    private Object caller(Map<String, String> values) {
        String sid = values.get("sId");
        if (sid != null) {
            Directory.Session session = directory.session(sid);
            return session != null ? session.member : (Object) 2;
        }
        String code = values.get("enterpriseCode");
        String id = values.get("memberID");
        int result = directory.check(code, id, values.get("password"));
        return result != 0 ? (Object) result : directory.member(directory.company(code), id);
    }

    /** /groupmap: the login check; the org chart goes along when the app's orgVersion differs. */
    private Reply groupMap(Map<String, String> values) {
        Object caller = caller(values);
        if (caller instanceof Integer) {
            return failure("code", (Integer) caller);
        }
        Directory.Member member = (Directory.Member) caller;
        Directory.Company company = member.company;
        JsonObject data = new JsonObject();
        data.addProperty("memberKey", member.mKey);
        data.addProperty("enterpriseId", company.enterpriseId);
        data.addProperty("orgVersion", company.orgVersion);
        data.addProperty("address", fileAddress);
        if (number(values.get("orgVersion")) != company.orgVersion) {
            data.add("org", orgChart(company));
        }
        return success(data);
    }

    private static JsonObject orgChart(Directory.Company company) {
        Gson gson = new Gson();
        JsonObject enterprise = new JsonObject();
        enterprise.addProperty("org_ver", company.orgVersion);
        enterprise.addProperty("name", company.name);
        JsonArray members = new JsonArray();
        JsonArray relations = new JsonArray();
        for (Directory.Member member : company.members) {
            JsonObject json = new JsonObject();
            json.addProperty("enterId", company.enterpriseId);
            json.addProperty("mKey", member.mKey);
            json.addProperty("id", member.id);
            json.addProperty("name", member.name);
            json.addProperty("gen", member.gen);
            members.add(json);
            for (Directory.Relation relation : member.relations) {
                JsonObject link = gson.toJsonTree(relation).getAsJsonObject();
                link.addProperty("mKey", member.mKey);
                relations.add(link);
            }
        }
        JsonObject org = new JsonObject();
        org.add("enterprise", enterprise);
        org.add("group", gson.toJsonTree(company.groups));
        org.add("member", members);
        org.add("rank", gson.toJsonTree(company.ranks));
        org.add("role", gson.toJsonTree(company.roles));
        org.add("relation", relations);
        return org;
    }

    /** /groupinfo: status messages and presence of the company's members, and the caller's favourites. */
    private Reply groupInfo(Map<String, String> values) {
        Object caller = caller(values);
        if (caller instanceof Integer) {
            JsonObject json = result("false");
            json.addProperty("code", (Integer) caller);
            json.addProperty("msg", "authentication failed");
            return Reply.json(json);
        }
        Directory.Member member = (Directory.Member) caller;
        JsonArray nickNames = new JsonArray();
        JsonArray presences = new JsonArray();
        for (Directory.Member other : member.company.members) {
            JsonObject nickName = new JsonObject();
            nickName.addProperty("key", other.mKey);
            nickName.addProperty("nickName", other.nickName == null ? "" : other.nickName);
            nickNames.add(nickName);
            JsonObject presence = new JsonObject();
            presence.addProperty("enterId", member.company.enterpriseId);
            presence.addProperty("key", other.mKey);
            presence.addProperty("s", other.presence);
            presences.add(presence);
        }
        List<Long> favorites;
        synchronized (member.favorites) {
            favorites = new ArrayList<>(member.favorites);
        }
        JsonObject data = new JsonObject();
        data.add("nickname", nickNames);
        data.add("favorites", new Gson().toJsonTree(favorites));
        data.add("status", presences);
        return success(data);
    }

    /** POST /manage/notice/mobileList (WebView): the company's notices, for a member signed in by sId or by key and password digest. */
    private Reply noticePage(Map<String, String> values) {
        Directory.Member member = null;
        if (values.containsKey("sId")) {
            Directory.Session session = directory.session(values.get("sId"));
            member = session == null ? null : session.member;
        } else {
            Directory.Member named = directory.member(number(values.get("MemberIdentity")));
            if (named != null && directory.check(named.company.code, named.id, values.get("Passwd")) == 0) {
                member = named;
            }
        }
        if (member == null || member.company.enterpriseId != number(values.get("EnterpriseIdentity"))) {
            return Reply.html(403, "Notices", "<p>Sign in to read the notices.</p>");
        }
        StringBuilder list = new StringBuilder("<ul>");
        for (Directory.Notice notice : member.company.notices) {
            list.append("<li><h2>").append(escape(notice.title)).append("</h2><p>").append(escape(notice.date))
                    .append("</p><p>").append(escape(notice.content)).append("</p></li>");
        }
        return Reply.html(200, member.company.name + " notices", list.append("</ul>").toString());
    }

    /** GET /manage/notice/mobileServiceList?lang=..: the service notice as a page. */
    private Reply serviceNoticePage() {
        Directory.ServerNotice notice = directory.serverNotice;
        return notice == null ? Reply.html(200, "Service notices", "<p>No notice.</p>")
                : Reply.html(200, notice.title, "<p>" + escape(notice.content) + "</p>");
    }
}
