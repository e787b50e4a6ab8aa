/*
 * Records a count per sticker id and whether that sticker has been downloaded, in an ORMLite table
 * keyed by the id. Values are set only through the constructor.
 */
package kr.pelvomex.k_messenger.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class StickerInfo {

    public StickerInfo(){

    }

    public StickerInfo(String stickerID, int count, boolean isDownload){
        this.stickerID = stickerID;
        this.count = count;
        this.isDownload = isDownload;
    }

    /**
     * Primary key, so there is one row per sticker id; the no-argument constructor above exists
     * for ORMLite to create instances when loading rows.
     */
    @DatabaseField(id = true)
    private String stickerID;

    @DatabaseField(columnName = FIELD_COUNT)
    private int count;

    @DatabaseField(columnName = FIELD_IS_DOWNLOAD,defaultValue = "false")
    private boolean isDownload;

    public String getStickerID() {
        return stickerID;
    }

    public int getCount() {
        return count;
    }

    public boolean isDownload() {
        return isDownload;
    }

    @Override
    public String toString() {
        return "StickerInfo{" +
                "stickerID='" + stickerID + '\'' +
                ", count=" + count +
                ", isDownload=" + isDownload +
                '}';
    }

    public static final String FIELD_COUNT = "count";
    public static final String FIELD_IS_DOWNLOAD = "isDownload";
}
