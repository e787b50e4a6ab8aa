/*
 * Describes one image bucket for the bucket list: its id, display name, image count and latest
 * image path. The string getters return an empty string instead of null, so the bucket adapter can
 * bind them without null checks.
 */
package kr.pelvomex.k_messenger.activity.attach.image;

public class ImageBucketInfo
{
    private static final String TAG = "ImageBucketInfo";
    private String mBucketId = null;
    private String mDisplayName = null;
    private int mCount = 0;
    private String mLatestImageFilePath = null;

    public void setBucketId(String bucketId) { mBucketId = bucketId; }
    public String getBucketId() { return (mBucketId == null) ? "" : mBucketId; }
    public void setDisplayName(String displayName) { mDisplayName = displayName; }
    public String getDisplayName() { return (mDisplayName == null) ? "" : mDisplayName; }
    public void setImageCount(int count) { mCount = count; }
    public int getImageCount() { return mCount; }
    public void setLatestImageFilePath(String path) { mLatestImageFilePath = path; }
    public String getLatestImageFilePath() { return (mLatestImageFilePath == null) ? "" : mLatestImageFilePath; }
}
