/*
 * Immutable holder for a version string, a download URL and a minimum version string. All three
 * are set once in the constructor and only read back through getters.
 */
package kr.pelvomex.k_messenger.data;

public class AppVersionData {
    private String version;
    private String url;
    private String minVersion;

    /**
     * Accepts any values, including null, without checks. toString then prints a null field as the
     * text null.
     */
    public AppVersionData(String version, String url, String minVersion) {
        this.version = version;
        this.url = url;
        this.minVersion = minVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getMinVersion() {
        return minVersion;
    }

    @Override
    public String toString() {
        return "AppVersionData{" +
                "version='" + version + '\'' +
                ", url='" + url + '\'' +
                ", minVersion='" + minVersion + '\'' +
                '}';
    }
}
