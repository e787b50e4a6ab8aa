/*
 * Feeds a ListView of search results in which members are grouped by group id. It draws a group
 * header above the first row of each run of equal group ids and a member row at every position.
 * getView fills a recycled row through ViewHolder, then attaches click handlers that depend on
 * isSelectMode: in select mode, member and header clicks add or remove members in
 * selectedMemberMap and report the whole map to the OnSelectMember listener, and otherwise a
 * member click opens a profile dialog. Presence codes pushed through updatePresenceList or
 * updatePresence are stored per member key and turned into an icon on the next redraw. Every state
 * change ends with notifyDataSetChanged so the visible rows are rebound.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;

public class SearchResultAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * Rows must be ordered so that items of the same group sit next to each other, because a
     * header is placed by comparing each item only with the one before it.
     */
    private ArrayList<SearchResultItem> mData = null;
    private LayoutInflater mInflater = null;
    private OnSelectMember mSelectListener = null;
    /**
     * Selected members, keyed by member key. It is the same map object that setSelectedMemberMap
     * received and that the listener is given, so clicks change the caller's map directly.
     */
    private HashMap<Long,Member> selectedMemberMap;
    /**
     * Maps a member key to a presence code (0 offline, 1 online, 2 busy, 3 away, matching the
     * icons chosen in ViewHolder). It stays null until the first presence update, and getView then
     * shows every member as offline.
     */
    private HashMap<Long,Integer> presenceHashMap;
    private static final String TAG = "SearchResultAdapter";

    public SearchResultAdapter(Context context, ArrayList<SearchResultItem> mData) {
        this.mContext = context;
        this.mData = mData;
        init();
    }

    /**
     * The inflater is fetched once here so getView does not look it up for each row; the empty
     * selection map lets getView and the click handlers call containsKey before any selection is
     * set.
     */
    private void init() {
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedMemberMap = new HashMap<Long, Member>();
    }


    public void setOnSelctMemberListener(OnSelectMember l) {
        this.mSelectListener = l;
    }


    public void setSelectedMemberMap(HashMap<Long,Member> selectedMemberMap) {
        this.selectedMemberMap = selectedMemberMap;
        notifyDataSetChanged();
    }


    public void setData(final ArrayList<SearchResultItem> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    public HashMap<Long,Member> getSelectedMemberMap(){

        return selectedMemberMap;
    }
    /**
     * Recreates the map when it is null and then empties it, but calls neither
     * notifyDataSetChanged nor the listener, so checkboxes on screen change only on the next
     * redraw.
     */
    public void clearSelectedMemberMap() {
        if(selectedMemberMap == null){
            selectedMemberMap = new HashMap<Long, Member>();
        }
        selectedMemberMap.clear();
    }

    /**
     * Returns false when the map is null instead of throwing.
     */
    public boolean isSelected(long memberKey){
        if(selectedMemberMap != null){
            return selectedMemberMap.containsKey(memberKey);
        }else{
            return false;
        }
    }

    @Override
    public int getCount() {

        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(final int position) {
        return mData == null ? null : mData.get(position);
    }

    /**
     * Every position reports id 0, so item ids cannot be used to tell rows apart.
     */
    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        // A fresh row is inflated once, its child views are looked up and the holder is stored as
        // the tag. Recycled rows reuse that holder, so every field below must be reset on each
        // bind or it keeps the previous member's value.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item__groupmap_search, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.groupView = convertView.findViewById(R.id.list_item_group_map_group_root);
            viewHolder.groupViewTvTitle = (TextView) convertView.findViewById(R.id.tv_category_title);
            viewHolder.groupViewPadding = (TextView) convertView.findViewById(R.id.v_category_padding);
            viewHolder.groupViewIvDropDown = (ImageView) convertView.findViewById(R.id.iv_dropdown);

            viewHolder.memberView = convertView.findViewById(R.id.list_item_group_map_member_root);
            viewHolder.memberViewIvProfile = (ImageView) convertView.findViewById(R.id.iv_profile);
            viewHolder.memberViewTvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.memberViewTvRank = (TextView) convertView.findViewById(R.id.tv_rank);
            viewHolder.memberViewTvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            viewHolder.memberViewCbAddMember = (CheckBox) convertView.findViewById(R.id.cb_add_member);
            viewHolder.memberViewIvPresence = (ImageView) convertView.findViewById(R.id.iv_presence);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        SearchResultItem data = (SearchResultItem) getItem(position);



        // The header shows only on the first row of a group, and its count covers every item in
        // mData with that group id. For example, group ids [5,5,7] give headers at positions 0 and
        // 2, with counts 2 and 1.
        if (isGroupIndexChanged(position)) {
            viewHolder.groupView.setVisibility(View.VISIBLE);

            int memberCount = getMemberCount(position);
            viewHolder.groupViewTvTitle.setText(data.getGroupDisplayName() + " (" + memberCount + ")");
        } else {
            viewHolder.groupView.setVisibility(View.GONE);
        }


        Member member = data.getMember();

        // Visibility is set apart from the text so that an empty or null status hides the line on
        // a recycled row.
        String statusMessage = member.getStatusMessage();
        if (statusMessage != null && ! statusMessage.isEmpty()) {
            viewHolder.memberViewTvStatus.setVisibility(View.VISIBLE);
        }else{
            viewHolder.memberViewTvStatus.setVisibility(View.GONE);

        }
        viewHolder.memberViewTvStatus.setText(member.getStatusMessage());

        
        viewHolder.setMemberProfileImage(member);

        viewHolder.setMemberAddMember(member.isChecked, isSelectMode);

        viewHolder.memberViewTvName.setText(member.getName());
        viewHolder.setMemberRank(member.getTitleRankName());

        // This call runs after the one above, so the checkbox ends up checked exactly when the
        // member's key is in selectedMemberMap.
        viewHolder.setMemberAddMember(selectedMemberMap.containsKey(member.getKey()), isSelectMode);

        // 멤버의 프레즌스정보를 지정한다.
        if(presenceHashMap!= null && presenceHashMap.containsKey(member.getKey())){
            viewHolder.setMemberViewIvPresence(presenceHashMap.get(member.getKey()));
        }else{
            viewHolder.setMemberViewIvPresence(0); //offline
        }

        
        // Listeners are reattached on every bind because a recycled row would otherwise keep the
        // closure over the previous item.
        setClickListeners(viewHolder, data);

        return convertView;
    }

    /**
     * In select mode a header click toggles the whole group and a member click toggles one member,
     * and both report through callListener. Outside select mode the header listener is cleared and
     * a member click opens the profile dialog.
     */
    private void setClickListeners(ViewHolder viewHolder, final SearchResultItem data) {
        if (isSelectMode) {
            viewHolder.groupView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    long groupId = data.getGroupId();

                    if (isAllChecked(groupId)) {
                        unSelectMembersByGroupId(groupId);
                    } else {
                        selectMembersByGroupId(groupId);
                    }
                }
            });
            viewHolder.memberView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedMemberMap.containsKey(data.getMember().getKey())) {

                        selectedMemberMap.remove(data.getMember().getKey());
                        callListener();
                    } else {
                        selectedMemberMap.put(data.getMember().getKey(), data.getMember());
                        callListener();
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            viewHolder.groupView.setOnClickListener(null);

            viewHolder.memberView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The cast requires the adapter's context to be a
                    // BaseActionBarChattingActivity; any other context throws ClassCastException
                    // here.
                    DialogManager.showProfileDialog((BaseActionBarChattingActivity) mContext, data.getMember());
                }
            });
        }
    }

    /**
     * Counts the group's items and how many of them are selected. A group of 3 with 3 selected
     * returns true, so the header click clears them, while 2 of 3 returns false and the click
     * selects all. A group id with no items returns true, since 0 equals 0.
     */
    private boolean isAllChecked(long groupId) {
        int count = 0;
        int checkedCount = 0;
        for (SearchResultItem result : mData) {
            if (result.groupId == groupId) {
                count++;
                long key = result.getMember().getKey();
                if (selectedMemberMap.containsKey(key)) {
                    checkedCount++;
                }

            }
        }
        if (count == checkedCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes only this group's keys, leaving members of other groups selected, then redraws and
     * notifies the listener.
     */
    private void unSelectMembersByGroupId(long groupId) {
        for (SearchResultItem result : mData) {
            if (result.groupId == groupId) {
                long key = result.getMember().getKey();
                if (selectedMemberMap.containsKey(key)) {
                    selectedMemberMap.remove(key);
                }

            }
        }
        notifyDataSetChanged();
        callListener();
    }

    /**
     * put overwrites existing entries, so already selected members stay selected and the map never
     * holds a key twice.
     */
    private void selectMembersByGroupId(long groupId) {
        for (SearchResultItem result : mData) {
            if (result.groupId == groupId) {
                long key = result.getMember().getKey();
                selectedMemberMap.put(key, result.getMember());
            }
        }
        notifyDataSetChanged();
        callListener();
    }

    /**
     * Position 0 always starts a group; a later position starts one only when its group id differs
     * from the previous item's.
     */
    private boolean isGroupIndexChanged(final int position) {

        if (position <= 0) {
            return true;
        }
        SearchResultItem data = (SearchResultItem) getItem(position);
        SearchResultItem prevData = (SearchResultItem) getItem(position - 1);
        return data.groupId == prevData.groupId ? false : true;
    }

    /**
     * Counts across the whole list, not just the adjacent run, so a group whose items are split
     * apart reports the total in each of its headers. A negative position or a null list logs an
     * error and returns 0.
     */
    private int getMemberCount(final int position) {
        int count = 0;
        long groupId = 0;
        if (position >= 0 && mData != null) {
            groupId = mData.get(position).groupId;
        } else {
            Log.e(TAG, "getMemberCount() : nullpointerException");
            return 0;
        }

        for (SearchResultItem item : mData) {
            if (groupId == item.groupId) {
                count++;
            }
        }
        return count;
    }

    /**
     * One search hit: the matched member, the group it is listed under, and that group's display
     * name, which the header uses.
     */
    public static class SearchResultItem {

        private Member member;
        private String groupDisplayName;
        private long groupId;

        public SearchResultItem(Member member, long groupId, String groupDisplayName) {
            this.member = member;
            this.groupDisplayName = groupDisplayName;
            this.groupId = groupId;
        }

        public String getGroupDisplayName() {
            return groupDisplayName;
        }

        public void setGroupDisplayName(String groupDisplayName) {
            this.groupDisplayName = groupDisplayName;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public Member getMember() {
            return member;
        }

        public void setMember(Member member) {
            this.member = member;
        }

    }

    /**
     * Caches the child views of one inflated row so that rebinding a recycled row needs no
     * findViewById calls.
     */
    private class ViewHolder {
        View groupView;
        TextView groupViewTvTitle;
        TextView groupViewPadding;
        ImageView groupViewIvDropDown;

        View memberView;
        ImageView memberViewIvProfile;
        ImageView memberViewIvPresence;
        TextView memberViewTvName;
        TextView memberViewTvRank;
        TextView memberViewTvStatus;
        CheckBox memberViewCbAddMember;

        public void setGroupPaddingBackgroundColor(int color) {

            groupViewPadding.setBackgroundResource(color);
        }

        public void setGroupTitle(String title) {

            groupViewTvTitle.setText(title);
        }

        public void setGroupTextColor(int color) {
            groupViewTvTitle.setTextColor(color);
        }

        public void setDropDownImg(boolean isOpen) {
            if(groupViewIvDropDown != null){
                // 그룹열기일때는 닫기 이미지를 보여준다.
                if(isOpen){
                    groupViewIvDropDown.setImageResource(R.drawable.btn_dropdown_close);
                }else{
                // 그룹닫기일때는 열기 이미지를 보여준다.
                    groupViewIvDropDown.setImageResource(R.drawable.btn_dropdown_open);
                }

            }
        }

        public void setMemberProfileImage(int drawableId) {
            memberViewIvProfile.setImageResource(drawableId);
        }

        /**
         * A URL cached in ImageLoaderService under the member's key is loaded into the view. With
         * no URL, the company placeholder drawable is set, the same one for either gender value.
         */
        public void setMemberProfileImage(Member member) {
            String profileImageUrl = ImageLoaderService.getProfileImageHashMap().get(member.getKey());
            if (Strings.isNullOrEmpty(profileImageUrl)) {
                if (member.gender) {
                    memberViewIvProfile.setImageResource(R.drawable.img_profile_company_78);
                } else {
                    memberViewIvProfile.setImageResource(R.drawable.img_profile_company_78);
                }

            }
            else {
                ImageLoaderService.getInstance().setProfileImage(memberViewIvProfile, profileImageUrl);
            }

        }

        public void setMemberName(String name) {
            Log.i("Debug", "setName : " + name);

            memberViewTvName.setText(name);
        }

        public void setMemberRank(String rank) {

            memberViewTvRank.setText(rank);
        }

        public void setMemberStatus(String status) {
            if (Strings.isNullOrEmpty(status)) {
                memberViewTvStatus.setVisibility(View.GONE);
            } else {
                memberViewTvStatus.setVisibility(View.VISIBLE);
                memberViewTvStatus.setText(status);
            }
        }

        /**
         * The checked state is always updated, but the checkbox is shown only in select mode.
         */
        public void setMemberAddMember(boolean add, boolean isSelectMode) {
            int mode = 0;
            if (isSelectMode) {
                mode = View.VISIBLE;
            } else {
                mode = View.GONE;
            }
            memberViewCbAddMember.setChecked(add);
            memberViewCbAddMember.setVisibility(mode);

        }

        /**
         * Codes outside 0 to 3 leave the current image untouched, so a recycled row keeps the
         * previous member's icon.
         */
        public void setMemberViewIvPresence(final int s) {
            switch(s) {

                case 0 :
                    //오프라인 설정
                    memberViewIvPresence.setImageResource(R.drawable.ico_offline);
                    break;
                case 1:
                    //온라인 설정
                    memberViewIvPresence.setImageResource(R.drawable.ico_online);
                    break;
                case 2:
                    //다른용무설정
                    memberViewIvPresence.setImageResource(R.drawable.ico_busy);
                    break;
                case 3:
                    //자리비움설정
                    memberViewIvPresence.setImageResource(R.drawable.ico_away);
                    break;
                default:
                    break;
            }
        }


    }

    /**
     * Controls both checkbox visibility and which click handlers getView attaches; setting it
     * redraws the list.
     */
    private boolean isSelectMode = false;

    public void setSelectMode(boolean isSelectMode) {
        this.isSelectMode = isSelectMode;
        notifyDataSetChanged();
    }

    /**
     * Hands the live selection map to the listener after each change, not a copy.
     */
    private void callListener() {
        if (mSelectListener != null) {
            mSelectListener.onSelectMember(selectedMemberMap);
        }
    }

    /**
     * 전체멤버목록의 프레즌스정보를 저장한다.
     * @param presenceList 유저들의 프레즌스 정보
     */

    public void updatePresenceList(List<Presence> presenceList){
        // Replaces all stored presence, so members missing from presenceList are dropped and show
        // as offline after the redraw.
        if(presenceHashMap == null){
            presenceHashMap = new HashMap<Long, Integer>();
        }else{
            presenceHashMap.clear();
        }

        for(Presence p : presenceList){
            presenceHashMap.put(p.getKey(), p.getS());
        }

        notifyDataSetChanged();

    }

    /**
     * 특정한 프레즌스정보를 업데이트한다.
     */
    public void updatePresence(Presence presence){
        // Adds or replaces one member's code without touching the others, creating the map on
        // first use.
        if(presenceHashMap == null){
            presenceHashMap = new HashMap<Long, Integer>();
        }
        presenceHashMap.put(presence.getKey(), presence.getS());
        notifyDataSetChanged();
    }
}
