/*
 * Holds one directory entry's name, path, folder flag, modification time and size for the file
 * chooser list. getFileName turns an unset name into an empty string so row binding never gets
 * null, but getPath can still return null.
 */
package kr.pelvomex.k_messenger.activity.attach.file;

public class FileInfo
{
    private static final String TAG = "FileInfo";
    private String fileName = null;
    private String path = null;
    private boolean isFolder = false;
    private long modifiedAt = 0;
    private long size = 0;

    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileName() { return (this.fileName == null) ? "" : this.fileName; }
    public void setModifiedAt(long modifiedAt) { this.modifiedAt = modifiedAt; }
    public long getModifiedAt() { return this.modifiedAt; }
    public void setPath(String path) { this.path = path; }
    public String getPath() { return this.path; }
    public void setIsFolder(boolean isFolder) { this.isFolder = isFolder; }
    public boolean isFolder() { return this.isFolder; }
    public void setSize(long size) { this.size = size; }
    public long getSize() { return this.size; }
}
