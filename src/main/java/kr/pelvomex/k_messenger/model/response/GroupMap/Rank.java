package kr.pelvomex.k_messenger.model.response.GroupMap;

/**
 * A rank (job title) of the organization.
 */
public class Rank {
    private long id;
    private String name;
    private int pos;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPos() {
        return pos;
    }
}
