package stubs;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (not the product's server): the data that the app's servers share, read from
 * stubs/data/company.json, with the state that more than one stand-in server changes or reads:
 * the chat sessions (sid), status messages, favourites, presence and passwords.
 * The HTTP, chat and file stand-ins all work on one instance.
 */
public class Directory {

    public static class App { public String version, minVersion, url; }
    public static class ServerNotice { public long key; public String title, content; }
    public static class StickerPack { public String stickerID; public int count; }
    public static class Stickers { public String version; public List<StickerPack> packs; }
    public static class Group { public long id, id_p; public String name; public int dep, pos; }
    public static class Rank { public long id; public String name; public int pos; }
    public static class Role { public long id; public String name; }
    public static class Relation { public long g_id, rank, role; public int pos, isDefault; }
    public static class Notice { public long key; public String title, content, date; }

    public static class Member {
        public long mKey;
        public String id, password, name, cell, office, email, nickName;
        public boolean gen;
        /** Set when the member changed the password through the app (3016): the new password's digest. */
        public transient String passwordDigest;
        public List<Relation> relations = new ArrayList<>();
        /** 1 online, 2 busy, 3 away (the app's presence values); 0 = not set. */
        public volatile int presence;
        public final List<Long> favorites = new ArrayList<>();
        public transient Company company;
    }

    public static class Company {
        public String code, name, cryptType;
        public long enterpriseId;
        public int orgVersion, messagePeriod, chatPeriod, filePeriod, transferLimit, msgTransferLimit;
        public boolean useSecretChat, existNotice;
        /** When not 0, /app/server answers with this error code (600 expired, 601 maintenance...; 602 comes from app.minVersion). */
        public int errorCode;
        public List<Group> groups;
        public List<Rank> ranks;
        public List<Role> roles;
        public List<Member> members;
        public List<Notice> notices;
    }

    /** A chat session opened by a successful 3003 auth; the file and group stand-ins accept its sid. */
    public static class Session {
        public final String sid;
        public final Member member;
        public final int serverNum;

        Session(String sid, Member member, int serverNum) {
            this.sid = sid;
            this.member = member;
            this.serverNum = serverNum;
        }
    }

    public App app;
    public ServerNotice serverNotice;
    public Stickers stickers;
    public List<Company> companies;

    private final transient Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static Directory load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Directory directory = new Gson().fromJson(reader, Directory.class);
            for (Company company : directory.companies) {
                for (Member member : company.members) {
                    member.company = company;
                }
            }
            return directory;
        }
    }

    /** stubs/data/company.json of the project, found from the working directory. */
    public static Directory load() throws IOException {
        return load(Path.of("stubs", "data", "company.json"));
    }

    public Company company(String code) {
        for (Company company : companies) {
            if (company.code.equalsIgnoreCase(code)) {
                return company;
            }
        }
        return null;
    }

    public Member member(long memberKey) {
        for (Company company : companies) {
            for (Member member : company.members) {
                if (member.mKey == memberKey) {
                    return member;
                }
            }
        }
        return null;
    }

    public Member member(Company company, String memberId) {
        for (Member member : company.members) {
            if (member.id.equalsIgnoreCase(memberId)) {
                return member;
            }
        }
        return null;
    }

    /**
     * The password as the app sends it: the upper-case hex of the company's cryptType digest
     * (a MessageDigest algorithm name) of the UTF-8 password; the plain password when the type is empty.
     */
    public static String digest(String cryptType, String plain) {
        if (cryptType == null || cryptType.isEmpty()) {
            return plain;
        }
        try {
            byte[] hash = MessageDigest.getInstance(cryptType).digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The login rule of the group and chat servers: 0 when the password digest matches, else 1 (no company), 2 (no member) or 3 (wrong password). */
    public int check(String companyCode, String memberId, String passwordDigest) {
        Company company = company(companyCode);
        if (company == null) {
            return 1;
        }
        Member member = member(company, memberId);
        if (member == null) {
            return 2;
        }
        synchronized (member) {
            String expected = member.passwordDigest != null ? member.passwordDigest : digest(company.cryptType, member.password);
            return expected.equalsIgnoreCase(passwordDigest) ? 0 : 3;
        }
    }

    /** 3016 changepass: the app sends the new password's digest, which the next logins are checked against. */
    public void changePasswordDigest(Member member, String newDigest) {
        synchronized (member) {
            member.passwordDigest = newDigest;
        }
    }

    public Session openSession(Member member) {
        Session session = new Session(UUID.randomUUID().toString(), member, 1);
        sessions.put(session.sid, session);
        return session;
    }

    public Session session(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    public void closeSession(String sid) {
        if (sid != null) {
            sessions.remove(sid);
        }
    }
}
