/*
 * Callback that receives a member's detailed information once it has been fetched.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import kr.pelvomex.k_messenger.model.response.Chat.MemberInfoDetail;

/**
 * 맴버정보를 받아오는 리스너
 */
public interface OnGetMemberInfo {
	public void onGetMemberInfo(MemberInfoDetail memberInfo);
}
