package kr.pelvomex.k_messenger.model.response.GroupMap;

/**
 * A role (duty) of the organization.
 */
public class Role {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
