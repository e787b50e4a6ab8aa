/*
 * Chat message sent to a room, holding the message text, an optional body, the room number, a
 * per-user chat key and a numeric type. It is Parcelable: the Parcel constructor reads msg, body,
 * room, usrChatPK, type in exactly the order writeToParcel writes them. CREATOR routes both of its
 * createFromParcel variants to that constructor. Only msg can change after construction.
 */
package kr.pelvomex.k_messenger.model.request;

import android.os.Parcel;
import android.os.Parcelable;

public class ReqTalk implements Parcelable{

    /**
     * A ClassLoaderCreator whose loader argument is ignored; every field is a String, long or int,
     * and none of them needs class loading.
     */
    public static final Creator<ReqTalk> CREATOR = new ClassLoaderCreator<ReqTalk>() {

        @Override
        public ReqTalk createFromParcel(Parcel source, ClassLoader loader) {
            return new ReqTalk(source);
        }

        @Override
        public ReqTalk createFromParcel(Parcel source) {
            return new ReqTalk(source);
        }

        @Override
        public ReqTalk[] newArray(int size) {
            return new ReqTalk[size];
        }
    };

    private String msg;
    private String body;
    private long room;
    private String usrChatPK;
    private int type;

    /**
     * Leaves body null; writeString and readString carry that null through a parcel round trip.
     */
    public ReqTalk(String msg, long room, String usrChatPK, int type) {
        this.msg = msg;
        this.room = room;
        this.usrChatPK = usrChatPK;
        this.type = type;
    }

    public ReqTalk(String msg, String body, long room, String usrChatPK, int type) {
        this.msg = msg;
        this.body = body;
        this.room = room;
        this.usrChatPK = usrChatPK;
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public String getBody() {
        return body;
    }

    public long getRoom() {
        return room;
    }

    public String getUsrChatPK() {
        return usrChatPK;
    }

    public int getType() {
        return type;
    }


    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "ReqTalk{" +
                "msg='" + msg + '\'' +
                ", body='" + body + '\'' +
                ", room=" + room +
                ", usrChatPK='" + usrChatPK + '\'' +
                ", type=" + type +
                '}';
    }

    /**
     * Must read in the same sequence that writeToParcel writes. A mismatch shifts values between
     * the String, long and int slots and corrupts every later field.
     */
    public ReqTalk(Parcel parcel) {
        msg = parcel.readString();
        body = parcel.readString();
        room = parcel.readLong();
        usrChatPK = parcel.readString();
        type = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(msg);
        parcel.writeString(body);
        parcel.writeLong(room);
        parcel.writeString(usrChatPK);
        parcel.writeInt(type);
    }
}
