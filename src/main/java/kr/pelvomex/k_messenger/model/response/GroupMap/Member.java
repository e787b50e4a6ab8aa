package kr.pelvomex.k_messenger.model.response.GroupMap;

/**
 * A member of the organization: mKey is the member key, id the login id, gen the gender flag.
 */
public class Member {
    private long enterId;
    private long mKey;
    private String id;
    private String name;
    private boolean gen;

    public long getEnterId() {
        return enterId;
    }

    public long getmKey() {
        return mKey;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getGen() {
        return gen;
    }
}
