/*
 * Represents one member both as an ORMLite row and as a Parcelable passed between components, and
 * acts as the member kind of GroupMapData, where isGroup is false and getId is the member key.
 * Rows get a generated uniqueId, but equality and hashing use key, so the same member stored twice
 * still compares equal. writeToParcel and CREATOR carry twelve fields in matching order; uniqueId
 * and isChecked are left out and come back as 0 and false.
 */
package kr.pelvomex.k_messenger.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import kr.pelvomex.k_messenger.data.GroupMapData;

@DatabaseTable
public class Member implements GroupMapData, Parcelable {

    /**
     * Assigned by the database on insert; equals, hashCode and the parcel do not use it.
     */
    @DatabaseField(generatedId = true)
    public long uniqueId;
    @DatabaseField(columnName = FIELD_ENTER_KEY)
    public long enterId;
    @DatabaseField(columnName = FIELD_MEMBER_KEY)
    public long key;
    @DatabaseField
    public String userId;
    @DatabaseField
    public String name;
    @DatabaseField
    public boolean gender;
    @DatabaseField(columnName = FIELD_RANK_NAME)
    public String rankName;
    @DatabaseField
    public String roleName;
    @DatabaseField(columnName = FIELD_GROUP_ID)
    public long groupId;
    @DatabaseField(columnName = FIELD_POSITION)
    public int position;
    @DatabaseField(columnName = FIELD_STATUS_MESSAGE)
    public String statusMessage;
    @DatabaseField(columnName = FIELD_PROFILE_IMG_URL)
    public String profileImgUrl;

    /**
     * In-memory selection flag with no column; it is not parceled either.
     */
    public boolean isChecked;
    @DatabaseField(columnName = FIELD_IS_DEFAULT)
    public int isDefault;

    public Member() {

    }

    /**
     * Sets every stored field except uniqueId, which stays 0 until the row is inserted; CREATOR
     * depends on this argument order.
     */
    public Member(long enterId, long key, String userId, String name, boolean gender, String rankName,
                  String roleName, long groupId, int position, String statusMessage, String profileImgUrl, int isDefault) {

        this.enterId = enterId;
        this.key = key;
        this.userId = userId;
        this.name = name;
        this.gender = gender;
        this.rankName = rankName;
        this.roleName = roleName;
        this.groupId = groupId;
        this.position = position;
        this.statusMessage = statusMessage;
        this.profileImgUrl = profileImgUrl;
        this.isDefault = isDefault;
    }

    /**
     * Takes identity fields from the response and the organisational ones from the caller;
     * statusMessage and profileImgUrl are left null for their setters to fill.
     */
    public Member(kr.pelvomex.k_messenger.model.response.GroupMap.Member member,
                  String rankName, String roleName, long groupId, int position, int isDefault) {

        this.enterId = member.getEnterId();
        this.key = member.getmKey();
        this.userId = member.getId();
        this.name = member.getName();
        this.gender = member.getGen();
        this.rankName = rankName;
        this.roleName = roleName;
        this.groupId = groupId;
        this.position = position;
        this.isDefault = isDefault;

    }

    /**
     * Builds a placeholder with only key and name, gender true and rankName " - "; every other
     * field keeps its default, so getTitleRankName returns " - ".
     */
    public Member (long key, String name){
        this.key = key;
        this.name = name;
        this.gender = true;
        this.rankName = " - ";
    }


    public long getUniqueId() {
        return uniqueId;
    }

    public long getEnterId() {
        return enterId;
    }

    public long getKey() {
        return key;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public boolean isGender() {
        return gender;
    }

    public String getRankName() {
        return rankName;
    }

    public String getRoleName() {
        return roleName;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getPosition() {
        return position;
    }


    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    public void setProfileImgUrl(String profileImgUrl) {
        this.profileImgUrl = profileImgUrl;
    }

    /**
     * Prefers rankName, falls back to roleName, and returns an empty string when both are null or
     * empty; for example, rankName "" with roleName "Lead" gives "Lead".
     */
    public String getTitleRankName() {
        if (!Strings.isNullOrEmpty(rankName))
            return rankName;
        if (!Strings.isNullOrEmpty(roleName))
            return roleName;
        return "";
    }

    public int getIsDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        return "Member{" +
                "uniqueId=" + uniqueId +
                ", key=" + key +
                ", userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", gender=" + gender +
                ", rankName='" + rankName + '\'' +
                ", roleName='" + roleName + '\'' +
                ", groupId=" + groupId +
                ", position=" + position +
                ", statusMessage='" + statusMessage + '\'' +
                ", profileImgUrl='" + profileImgUrl + '\'' +
                ", isChecked=" + isChecked +
                ", isDefault=" + isDefault +
                '}';
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public long getId() {
        return key;
    }

    /**
     * 안드로이드 프레임워크 내에서 객체가 로컬, 원격 서비스 Actiivity 등 사이를 이동할 수 있도록 속성을 구조화 시켜 마샬링하고
     * 피요한 곳으로 언마샬링하기 위한 인터페이스이다.
     * IPC를 통해 객체를 이동시키는 것만 고민하면 되지, 실제 마샬링과 크로스 프로세스 operation과 의존하는 세분화된 부분들을 이해하는 것은
     * 좀더 깊은 토픽에 해당한다.
     */

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in createFromParcel exactly; gender goes out as 1 or 0
        // through writeInt.
        dest.writeLong(this.enterId);
        dest.writeLong(this.key);
        dest.writeString(this.userId);
        dest.writeString(this.name);
        dest.writeInt(this.gender ? 1 : 0);
        dest.writeString(this.rankName);
        dest.writeString(this.roleName);
        dest.writeLong(this.groupId);
        dest.writeInt(this.position);
        dest.writeString(this.statusMessage);
        dest.writeString(this.profileImgUrl);
        dest.writeInt(this.isDefault);
    }

    /**
     * 매 호출마다 새로운 마샬된 객체를 생성한다.
     * 위에서 writeParcel 메소드에 기록된 순서 그대로 데이터를 구조화 하면된다.
     */
    public static final Creator<Member> CREATOR = new Creator<Member>() {
        // Reads back in the write order, turning gender back into a boolean by comparing the int
        // with 1; left-to-right argument evaluation keeps the reads in sequence.
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in.readLong(), in.readLong(), in.readString(), in.readString(),
                    in.readInt() == 1, in.readString(), in.readString(), in.readLong(),
                    in.readInt(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    public static final String FIELD_GROUP_ID = "groupId";
    public static final String FIELD_ENTER_KEY = "enterId";
    public static final String FIELD_STATUS_MESSAGE = "statusMessage";
    public static final String FIELD_PROFILE_IMG_URL = "profileImgUrl";
    public static final String FIELD_POSITION = "position";
    public static final String FIELD_IS_DEFAULT = "isDefault";
    public static final String FIELD_MEMBER_KEY = "key";
    public static final String FIELD_RANK_NAME = "rankName";


    /**
     * Any Member with the same key is equal, since getId returns key. For anything else
     * Object.equals compares identity, which is false for a non-Member.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Member) {
            return key == ((Member) obj).getId();
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Folds key the same way equals compares it, so members equal by key hash alike.
        return (int) (key ^ (key >>> 32));
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
