package kr.pelvomex.k_messenger.model.response.Chat;

import java.util.List;

/**
 * Members added to (reg 1) or removed from (reg 0) the user's favorites (3035).
 */
public class Favorites {
    private int reg;
    private List<Long> members;

    public int getReg() {
        return reg;
    }

    public List<Long> getMembers() {
        return members;
    }
}
