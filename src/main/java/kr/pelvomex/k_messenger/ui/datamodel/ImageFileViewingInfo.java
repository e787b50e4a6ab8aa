/*
 * Pairs a chat id with a file message so the two can be handed on together. Getters and setters
 * read and replace each value.
 */
package kr.pelvomex.k_messenger.ui.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import kr.pelvomex.k_messenger.model.response.File.FileMsg;

public class ImageFileViewingInfo implements Parcelable {

    private static final String TAG = "ImageFileViewingInfo";

    private long mChatId;
    private FileMsg mFileMsg;

    public ImageFileViewingInfo(long mChatId, FileMsg mFileMsg) {
        this.mChatId = mChatId;
        this.mFileMsg = mFileMsg;
    }

    public long getChatId() {
        return mChatId;
    }

    public FileMsg getFileMsg() {
        return mFileMsg;
    }

    public void setChatId(long mChatId) {
        this.mChatId = mChatId;
    }

    public void setFileMsg(FileMsg mFileMsg) {
        this.mFileMsg = mFileMsg;
    }

    @Override
    public int describeContents() {
        // A value of 0 means the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<FileMsg> CREATOR = new ClassLoaderCreator<FileMsg>() {
        @Override
        public FileMsg createFromParcel(Parcel source, ClassLoader loader) {
            return null;
        }

        @Override
        public FileMsg createFromParcel(Parcel source) {
            return null;
        }

        @Override
        public FileMsg[] newArray(int size) {
            return new FileMsg[0];
        }
    };
}
