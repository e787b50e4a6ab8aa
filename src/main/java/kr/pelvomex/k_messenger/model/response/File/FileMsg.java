/*
 * Carries a file chat's body between Android components as a Parcelable. writeToParcel and CREATOR
 * must agree on the field order. thumbSize may be null, so it is written behind a 0/1 flag. id and
 * host have setters. name, length and thumbSize have no setters here and are filled only when the
 * object is read from a parcel.
 */
package kr.pelvomex.k_messenger.model.response.File;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Body of a file chat: the file server (host) and file id to fetch it by, its name and length, and
 * for images the thumbnail size.
 */
public class FileMsg implements Parcelable {

    public static final Creator<FileMsg> CREATOR = new Creator<FileMsg>() {
        @Override
        public FileMsg createFromParcel(Parcel in) {
            // Uses the no-argument constructor and then fills the private fields directly, which
            // code nested in FileMsg is allowed to do.
            FileMsg fileMsg = new FileMsg();
            fileMsg.id = in.readInt();
            fileMsg.host = in.readString();
            fileMsg.name = in.readString();
            fileMsg.length = in.readLong();
            // The flag says whether a width and a height follow. When it is 0, thumbSize stays
            // null and nothing more is read.
            if (in.readInt() == 1) {
                fileMsg.thumbSize = new ThumbSize();
                fileMsg.thumbSize.w = in.readInt();
                fileMsg.thumbSize.h = in.readInt();
            }
            return fileMsg;
        }

        @Override
        public FileMsg[] newArray(int size) {
            return new FileMsg[size];
        }
    };

    private int id;
    private String host;
    private String name;
    private long length;
    private ThumbSize thumbSize;

    public FileMsg() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    public ThumbSize getThumbSize() {
        return thumbSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(host);
        dest.writeString(name);
        dest.writeLong(length);
        // Writes 1 followed by w and h when there is a thumbnail, and only 0 otherwise.
        // createFromParcel reads the flag first, so the two sides stay in step.
        dest.writeInt(thumbSize == null ? 0 : 1);
        if (thumbSize != null) {
            dest.writeInt(thumbSize.w);
            dest.writeInt(thumbSize.h);
        }
    }

    /**
     * ThumbSize has no setters or constructor arguments; in the shown code its w and h are set
     * only by createFromParcel.
     */
    public static class ThumbSize {
        private int w;
        private int h;

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }
    }
}
