/*
 * Callback that receives the whole current member selection, keyed by member key.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import java.util.HashMap;

import kr.pelvomex.k_messenger.db.model.Member;

public interface OnSelectMember {
	public void onSelectMember(HashMap<Long, Member> selectedMembers);
}
