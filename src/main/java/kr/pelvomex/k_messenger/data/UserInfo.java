/*
 * Immutable holder for the signed-in user's member key, enterprise id and organization version,
 * all ints. The values are set once in the constructor, read through getters, and printed together
 * by toString.
 */
package kr.pelvomex.k_messenger.data;

public class UserInfo {
    private int memberKey;
    private int enterpriseId;
    private int orgVersion;

    public UserInfo(int memberKey, int enterpriseId, int orgVersion) {
        this.memberKey = memberKey;
        this.enterpriseId = enterpriseId;
        this.orgVersion = orgVersion;
    }

    public int getMemberKey() {
        return memberKey;
    }

    public int getEnterpriseId() {
        return enterpriseId;
    }

    public int getOrgVersion() {
        return orgVersion;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "memberKey=" + memberKey +
                ", enterpriseId=" + enterpriseId +
                ", orgVersion=" + orgVersion +
                '}';
    }
}
