/*
 * Binds one member row in a list from a caller-supplied view. The constructor looks up each child
 * view once, and callers then fill the row through setters for name, rank, profile image, status
 * line, checkbox and presence icon. setStatus and setProfileImage(Member) look data up by member
 * key, in the member table and in ImageLoaderService's path map, rather than taking it from the
 * caller.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.common.base.Strings;

import java.sql.SQLException;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;

public class MemberViewHolder {

    private View view;

    private ImageView ivProfile;
    private TextView tvName, tvRank, tvStatus;
    private ImageView ivPresence;
    private CheckBox cbAddMember;
    private FrameLayout flProfileImgContainer;

    public MemberViewHolder(View convertView) {
        this.view = convertView;

        this.ivProfile = ButterKnife.findById(view, R.id.iv_profile);
        this.tvName = ButterKnife.findById(view, R.id.tv_name);
        Log.i("Debug", "CONSTRUCTOR, tvName : "+tvName);
        this.tvRank = ButterKnife.findById(view, R.id.tv_rank);
        this.tvStatus = ButterKnife.findById(view, R.id.tv_status);
        this.cbAddMember = ButterKnife.findById(view, R.id.cb_add_member);
        this.ivPresence = ButterKnife.findById(view, R.id.iv_presence);
        this.flProfileImgContainer = ButterKnife.findById(view, R.id.fl_profile_img_container);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden profile image also gives up its space in the row.
     */
    public void setVisibilityProfileImage(boolean show) {
        this.flProfileImgContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setProfileImage(int drawableId) {
        this.ivProfile.setImageResource(drawableId);
    }

    /**
     * The image path is looked up by member key in ImageLoaderService's map. A missing or empty
     * path shows a bundled drawable, and otherwise ImageLoaderService loads the path into
     * ivProfile.
     */
    public void setProfileImage(Member member) {
        String imagePath = ImageLoaderService.getProfileImageHashMap().get(member.getKey());
        if (Strings.isNullOrEmpty(imagePath)) {
            if (member.gender) {
                ivProfile.setImageResource(R.drawable.img_profile_company_78);
            } else {
                ivProfile.setImageResource(R.drawable.img_profile_company_78);
            }
        } else {
            ImageLoaderService.getInstance().setProfileImage(ivProfile, imagePath);
        }
    }

    public void setName(String name) {
        Log.i("Debug", "setName : "+name);
        this.tvName.setText(name);
    }

    public void setRank(String rank) {
        this.tvRank.setText(rank);
    }

    /**
     * A negative key hides the status line at once, without querying the database.
     */
    public void setStatus(long memberKey) {
        if (memberKey < 0) {
            this.tvStatus.setVisibility(View.GONE);
            return;
        }

        try {
            // If no row matches, queryForFirst returns null and the status line is hidden. Any
            // SQLException is caught, and the status line keeps whatever a previous bind left in
            // it.
            Member member = DatabaseHelper.getInstance().getMemberDao().queryBuilder().where().eq("key", memberKey).queryForFirst();

            if (member == null || Strings.isNullOrEmpty(member.getStatusMessage())) {
                this.tvStatus.setVisibility(View.GONE);
            } else {
                this.tvStatus.setVisibility(View.VISIBLE);
                this.tvStatus.setText(member.getStatusMessage());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A checkbox hidden with GONE gives up its space in the row, and its checked state is set
     * whether or not it is shown.
     */
    public void setAddMember(boolean checked, boolean visibility) {
        int visibilityFlag = visibility == true ? View.VISIBLE : View.GONE;
        this.cbAddMember.setChecked(checked);
        this.cbAddMember.setVisibility(visibilityFlag);
    }

    /**
     * A state outside 0 to 3 matches no case and leaves the previous icon, which on a reused row
     * may belong to another member.
     */
    public void setPresence(int state) {
        // 0 offline, 1 online, 2 busy, 3 away
        switch (state) {
            case 1:
                ivPresence.setImageResource(R.drawable.ico_online);
                break;
            case 0:
                ivPresence.setImageResource(R.drawable.ico_offline);
                break;
            case 3:
                ivPresence.setImageResource(R.drawable.ico_away);
                break;
            case 2:
                ivPresence.setImageResource(R.drawable.ico_busy);
                break;
        }
    }

    /**
     * Returns the same view passed to the constructor.
     */
    public View getView() {
        return view;
    }
}
