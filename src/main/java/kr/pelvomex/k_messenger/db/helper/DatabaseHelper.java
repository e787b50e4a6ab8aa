/*
 * ORMLite SQLite helper kept as one shared instance, with a database file per enterprise and user.
 * The file name comes from the enter_id and user_key preferences, read when getInstance first
 * creates the helper. The Group and Member DAOs are cached in static fields. destroy closes the
 * helper and clears all static state, so the next getInstance reads the preferences again and may
 * open a different file.
 */
package kr.pelvomex.k_messenger.db.helper;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.model.EnterpriseInfo;
import kr.pelvomex.k_messenger.db.model.Group;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    final static String BASE_DB_NAME = "k_messenger";
    final static int DB_VERSION = 1;

    static DatabaseHelper instance = null;
    /**
     * Suffix for the database name. For example, enter_id 7 and user_key 42 give "_7_42", so the
     * file is named k_messenger_7_42. Missing preferences give "_-1_-1".
     */
    static String uniqueKey;

    static RuntimeExceptionDao<Group, Long> groupDao = null;
    static RuntimeExceptionDao<Member, Long> memberDao = null;
    static RuntimeExceptionDao<EnterpriseInfo, Integer> enterpriseInfo = null;

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            // the database name depends on uniqueKey, so it is set before construction
            uniqueKey = "_" + PreferenceManager.getDefaultSharedPreferences(GlobalApplication.INSTANCE).getInt("enter_id", -1) + "_" + PreferenceManager.getDefaultSharedPreferences(GlobalApplication.INSTANCE).getInt("user_key", -1);

            instance = new DatabaseHelper();
        }

        return instance;
    }

    public DatabaseHelper() {
        // The constructor reads the static uniqueKey. Calling it directly, without going through
        // getInstance, uses whatever value uniqueKey holds at that moment.
        super(GlobalApplication.INSTANCE, BASE_DB_NAME + uniqueKey, null, DB_VERSION);

        Log.d("TAG", "createDataBase : BASE_DB_NAME + uniqueKey = " + BASE_DB_NAME + uniqueKey);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Only the Group and Member tables are created here. The EnterpriseInfo table is not.
            TableUtils.createTableIfNotExists(connectionSource, Group.class);
            TableUtils.createTableIfNotExists(connectionSource, Member.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cached DAOs are cleared along with the instance, since they belong to the helper being
     * closed.
     */
    public static void destroy() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
        groupDao = null;
        memberDao = null;
        enterpriseInfo = null;
        uniqueKey = null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The EnterpriseInfo table is dropped only when the target version is 3; any other upgrade
        // leaves the schema as it is.
        if (newVersion == 3) {
            try {
                TableUtils.dropTable(connectionSource, EnterpriseInfo.class, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the Member table and then the Group table but keeps both tables. It goes through
     * getInstance() rather than this instance.
     */
    public void resetOrganizationData() {
        try {
            TableUtils.clearTable(getInstance().getConnectionSource(), Member.class);
            TableUtils.clearTable(getInstance().getConnectionSource(), Group.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily. RuntimeExceptionDao rethrows SQL errors as runtime exceptions instead of
     * checked ones.
     */
    public RuntimeExceptionDao<Group, Long> getGroupDao() {
        if (groupDao == null) {
            groupDao = getRuntimeExceptionDao(Group.class);
        }

        return groupDao;
    }

    public RuntimeExceptionDao<Member, Long> getMemberDao() {
        if (memberDao == null) {
            memberDao = getRuntimeExceptionDao(Member.class);
        }

        return memberDao;
    }

    /**
     * 더 이상 사용되지 않습니다.
     */
    @Deprecated
    public RuntimeExceptionDao<EnterpriseInfo, Integer> getEnterpriseInfo() {
        if (enterpriseInfo == null) {
            enterpriseInfo = getRuntimeExceptionDao(EnterpriseInfo.class);
        }

        return enterpriseInfo;
    }

    /**
     * Returns the first member whose key matches the stored user key. An empty result turns into
     * null through the caught IndexOutOfBoundsException.
     */
    public Member getMyInfo() {
        try {
            return getMemberDao().queryForEq("key", GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE)).get(0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
