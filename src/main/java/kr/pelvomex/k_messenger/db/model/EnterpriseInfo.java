/*
 * Stores one row per enterprise code with a version number in an ORMLite table keyed by that code.
 */
package kr.pelvomex.k_messenger.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class EnterpriseInfo {

    /**
     * ORMLite needs this no-argument constructor to create instances when reading rows.
     */
    public EnterpriseInfo(){

    }

    @Override
    public String toString() {
        return "EnterpriseInfo{" +
                ", enterpriseCode='" + enterpriseCode + '\'' +
                ", ver=" + ver +
                '}';
    }

    public EnterpriseInfo(String enterpriseCode, int ver){
        this.enterpriseCode = enterpriseCode;
        this.ver = ver;
    }

    /**
     * enterpriseCode is the primary key, so saving another object with the same code targets the
     * same row; ver is public and has no setter.
     */
    @DatabaseField(id = true, columnName = FIELD_ENTERPRISE_CODE)
    private String enterpriseCode;
    @DatabaseField(columnName = FIELD_ENTERPRISE_VERSION)
    public int ver;

    public String getEnterpriseCode() {
        return enterpriseCode;
    }


    public int getVer() {
        return ver;
    }

    public static final String FIELD_ENTERPRISE_CODE = "enterpriseCode";
    public static final String FIELD_ENTERPRISE_VERSION = "ver";
}
