/*
 * Pairs a member key with the host, path and file name of that member's profile image. All four
 * values are set once by the constructor, and no setter changes them afterward.
 */
package kr.pelvomex.k_messenger.db.model;

public class ProfileImageData {
    private long memberKey;
    private String host;
    private String path;
    private String filename;

    public ProfileImageData(long memberKey, String host, String path, String filename) {
        this.memberKey = memberKey;
        this.host = host;
        this.path = path;
        this.filename = filename;
    }

    public long getMemberKey() {
        return memberKey;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public String toString() {
        return "ProfileImageData{" +
                "memberKey=" + memberKey +
                ", host='" + host + '\'' +
                ", path='" + path + '\'' +
                ", filename='" + filename + '\'' +
                '}';
    }
}
