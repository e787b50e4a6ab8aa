package kr.pelvomex.k_messenger.model.response.GroupMap;

/**
 * A group (department): id_p is the parent group, dep the depth, pos the position among siblings.
 */
public class Group {
    private long id;
    private long id_p;
    private String name;
    private int dep;
    private int pos;

    public long getId() {
        return id;
    }

    public long getId_p() {
        return id_p;
    }

    public String getName() {
        return name;
    }

    public int getDep() {
        return dep;
    }

    public int getPos() {
        return pos;
    }
}
