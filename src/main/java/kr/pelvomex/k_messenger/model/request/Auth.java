/*
 * Holds the login credentials sent with an authentication request: enterprise code, member ID,
 * password, its encryption type and an optional device type. The class is Parcelable so it can
 * pass between Android components. writeToParcel writes the five strings in a fixed order, and
 * CREATOR reads them back in that same order into the five-argument constructor. Once built, the
 * fields can only be read through getters.
 */
package kr.pelvomex.k_messenger.model.request;

import android.os.Parcel;
import android.os.Parcelable;

public class Auth implements Parcelable {

    /**
     * Reads five strings and hands them by position to the five-argument constructor, so the read
     * order is enterpriseCode, memberID, encryptType, password, deviceType; a field written as
     * null comes back as null.
     */
    public static final Creator<Auth> CREATOR = new Creator<Auth>() {
        @Override
        public Auth createFromParcel(Parcel parcel) {
            return new Auth(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                    parcel.readString());
        }

        @Override
        public Auth[] newArray(int size) {
            return new Auth[size];
        }
    };

    private String enterpriseCode;
    private String memberID;
    private String password;
    private String encryptType;
    private String deviceType;

    /**
     * Leaves deviceType null; the object can still be parcelled because writeString accepts null
     * and readString returns it.
     */
    public Auth(String enterpriseCode, String memberID, String encryptType, String password) {
        this.enterpriseCode = enterpriseCode;
        this.memberID = memberID;
        this.encryptType = encryptType;
        this.password = password;
    }


    public Auth(String enterpriseCode, String memberID, String encryptType, String password, String deviceType) {
        this.enterpriseCode = enterpriseCode;
        this.memberID = memberID;
        this.encryptType = encryptType;
        this.password = password;
        this.deviceType = deviceType;
    }

    public String getEnterpriseCode() {
        return enterpriseCode;
    }

    public String getMemberID() {
        return memberID;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order must match the constructor arguments read in CREATOR
        parcel.writeString(enterpriseCode);
        parcel.writeString(memberID);
        parcel.writeString(encryptType);
        parcel.writeString(password);
        parcel.writeString(deviceType);
    }

    @Override
    public String toString() {
        return "Auth{" +
                "enterpriseCode='" + enterpriseCode + '\'' +
                ", memberID='" + memberID + '\'' +
                ", password='" + password + '\'' +
                ", deviceType='" + deviceType + '\'' +
                '}';
    }

    public String getEncryptType() {
        return encryptType;
    }
}
