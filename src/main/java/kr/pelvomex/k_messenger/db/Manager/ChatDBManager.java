/*
 * Lazily created singleton that looks up a member row by user key. It prefers the row flagged
 * isDefault = 1 and otherwise falls back to any row with that key. A SQLException is printed and
 * turns into a null result.
 */
package kr.pelvomex.k_messenger.db.Manager;

import java.sql.SQLException;

import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;

public class ChatDBManager {

    public static ChatDBManager instance;

    public static ChatDBManager getInstance() {
        if (instance == null)
            instance = new ChatDBManager();

        return instance;
    }

    public Member getTitleMemberInfo(long userKey) {
        try {
            Member member = DatabaseHelper.getInstance().getMemberDao().queryBuilder().where()
                    .eq("key", userKey)
                    .and().eq("isDefault", 1)
                    .queryForFirst();

            // Used when the key has no default row. The result is null if no row has the key at
            // all.
            if (member == null) {
                member = DatabaseHelper.getInstance().getMemberDao().queryBuilder().where()
                        .eq("key", userKey)
                        .queryForFirst();
            }

            return member;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

}
