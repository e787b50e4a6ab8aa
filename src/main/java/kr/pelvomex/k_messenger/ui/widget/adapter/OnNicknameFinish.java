package kr.pelvomex.k_messenger.ui.widget.adapter;

import java.util.List;

import kr.pelvomex.k_messenger.model.response.GroupMap.GroupNickName;
import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;

public interface OnNicknameFinish {
	/**
	 * Nicknames, favorite member keys and presences arrive together in one call.
	 */
	public void onNickNameFinish(boolean success, List<GroupNickName> nickNames, List<Long> favoriteMemberKeys, List<Presence> presences);
}
