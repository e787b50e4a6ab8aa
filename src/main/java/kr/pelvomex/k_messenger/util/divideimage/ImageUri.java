/*
 * Holds a single nullable android Uri and makes it Parcelable, so lists of these entries can
 * travel in Bundles or Intents; a null URI marks an entry that ImageMerger draws with its default
 * image.
 */
package kr.pelvomex.k_messenger.util.divideimage;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageUri implements Parcelable {
    @SuppressWarnings("unused")
    private static final String TAG = "ImageUri";

    /**
     * Rebuilds instances from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel parcel) {
            return new ImageUri(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return new ImageUri[size];
        }
    };

    private Uri mUri = null;

    public ImageUri(Uri uri) {
        setUri(uri);
    }

    private ImageUri(Parcel parcel) {
        // Reads the one field in the same order writeToParcel writes it; a null Uri written there
        // reads back as null.
        mUri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
    }

    public boolean hasUri() {
        if (mUri != null) {
            return true;
        } else {
            return false;
        }
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeParcelable(mUri, flag);
    }
}
