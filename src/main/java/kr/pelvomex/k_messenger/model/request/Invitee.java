/*
 * Carries one invitee as two long identifiers and a display name, and is Parcelable so it can pass
 * between Android components. writeToParcel and CREATOR use the same order, enterId, key, name,
 * which matches the constructor's parameters.
 */
package kr.pelvomex.k_messenger.model.request;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitee implements Parcelable {

    public static final Creator<Invitee> CREATOR = new Creator<Invitee>() {
        @Override
        public Invitee createFromParcel(Parcel parcel) {
            // Reads in the order writeToParcel writes. Both ids are longs, so reordering only one
            // side would swap enterId and key without any error.
            return new Invitee(parcel.readLong(), parcel.readLong(), parcel.readString());
        }

        @Override
        public Invitee[] newArray(int size) {
            return new Invitee[size];
        }
    };

    private long enterId;
    private long key;
    private String name;

    public Invitee(long enterId, long key, String name) {
        this.enterId = enterId;
        this.key = key;
        this.name = name;
    }

    public long getEnterId() {
        return enterId;
    }

    public long getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(enterId);
        parcel.writeLong(key);
        parcel.writeString(name);
    }
}
