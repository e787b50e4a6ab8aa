/*
 * Separate ORMLite helper, kept as one shared instance, for the EnterpriseInfo table at schema
 * version 2. Its file name is BASE_DB_NAME plus a uniqueKey supplied through setUniqueKey. The
 * constructor reads that key, so it must be set before the first getInstance. destroy closes the
 * helper and clears the instance and the cached DAO but keeps uniqueKey. Upgrading from version 1
 * empties the table instead of migrating it.
 */
package kr.pelvomex.k_messenger.db.helper;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.model.EnterpriseInfo;

public class EnterpriseInfoDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "EnterDBHelper";

    final static String BASE_DB_NAME = "EnterInfoDB";
    final static int DB_VERSION = 2;

    static EnterpriseInfoDatabaseHelper instance = null;
    /**
     * If this is never set, string concatenation makes the file name EnterInfoDBnull.
     */
    static String uniqueKey;

    static RuntimeExceptionDao<EnterpriseInfo, Integer> enterpriseInfo = null;

    public static EnterpriseInfoDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new EnterpriseInfoDatabaseHelper();
        }

        return instance;
    }

    public EnterpriseInfoDatabaseHelper() {
        super(GlobalApplication.INSTANCE, BASE_DB_NAME + uniqueKey, null, DB_VERSION);
        Log.d(TAG, "EnterpriseInfoDatabaseHelper (line 37): DB_VERSION = " + DB_VERSION);
    }

    /**
     * Takes effect only for a helper created after this call; an existing instance keeps its file.
     */
    public static void setUniqueKey(String uniqueKey) {
        EnterpriseInfoDatabaseHelper.uniqueKey = uniqueKey;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, EnterpriseInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(getClass().getSimpleName(), "onUpgrade (line 57): oldVersion: " + oldVersion);

        // Rows stored under version 1 are deleted rather than converted. Upgrades from any other
        // version change nothing.
        if (oldVersion == 1) {
            try {
                TableUtils.clearTable(connectionSource, getEnterpriseInfo().getDataClass());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * uniqueKey survives destroy, so the next getInstance opens the same file unless setUniqueKey
     * is called first.
     */
    public static void destroy() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
        enterpriseInfo = null;
    }

    /**
     * The DAO is created lazily and cached until destroy.
     */
    public RuntimeExceptionDao<EnterpriseInfo, Integer> getEnterpriseInfo() {
        if (enterpriseInfo == null) {
            enterpriseInfo = getRuntimeExceptionDao(EnterpriseInfo.class);
        }

        return enterpriseInfo;
    }
}
