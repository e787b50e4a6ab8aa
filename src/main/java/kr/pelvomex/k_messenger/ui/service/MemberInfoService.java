/*
 * Works out who has read a chat message from each member's read ranges. A message with key chatKey
 * counts as read by a member when it falls in a half-open range (s, e] of that member's read
 * history, or in (startChatId, lastGetChatKey]. Example: with s=5 and e=10, chatKey 10 matches and
 * chatKey 5 does not. Both methods skip the member whose key equals the stored user key.
 */
package kr.pelvomex.k_messenger.ui.service;

import java.util.HashMap;
import java.util.Map;

import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.Chat.ReadHistory;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

public class MemberInfoService {
	
	 /**
	  * Each matching range adds one to the total.
	  */
	 public static int getReadCount(long chatKey, HashMap<Long, MemberInfo> memberInfoMap){
	        int count = 0;
	        for (Map.Entry<Long, MemberInfo> entry : memberInfoMap.entrySet()) {
	            MemberInfo memberInfo = entry.getValue();
	            // The current user's key is read again for every entry and used to skip the user's
	            // own entry.
	            long userKey = GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE);
	                if (memberInfo.getMemberKey() != userKey) {
	                    if(memberInfo.getReadHistory() != null && memberInfo.getReadHistory().size() > 0){
	                        for (int i = 0; i < memberInfo.getReadHistory().size(); i++) {
	                            long startID = ((ReadHistory) memberInfo.getReadHistory().get(i)).getS();
	                            long endID = ((ReadHistory) memberInfo.getReadHistory().get(i)).getE();

	                            if (chatKey > startID && chatKey <= endID) {
	                                count++;
	                            }
	                        }
	                        // After the history ranges, the live range bounded by startChatId and
	                        // lastGetChatKey is checked as well.
	                        if ((chatKey <= memberInfo.getLastGetChatKey()) && chatKey > memberInfo.getStartChatId()) {
	                            count++;
	                        }
	                    }else{
	                        if((chatKey <= memberInfo.getLastGetChatKey()) && chatKey > memberInfo.getStartChatId()){
	                            count++;
	                        }
	                    }
	                }
	        }

	        return count;
	    }
	 
	 /**
	  * Uses the same tests as getReadCount but returns the matching members keyed by member key; a
	  * member matching several ranges appears once because put replaces the earlier entry.
	  */
	 public static HashMap<Long, MemberInfo> getRecipientMemberName(long chatKey, HashMap<Long, MemberInfo> memberInfoMap){
	        HashMap<Long, MemberInfo> recipient = new HashMap<Long, MemberInfo>();
	        for (Map.Entry<Long, MemberInfo> entry : memberInfoMap.entrySet()) {
	            MemberInfo memberInfo = entry.getValue();
	            long userKey = GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE);
	                if (memberInfo.getMemberKey() != userKey) {
	                    if (memberInfo.getReadHistory() != null && memberInfo.getReadHistory().size() > 0) {
	                        for (int i = 0; i < memberInfo.getReadHistory().size(); i++) {
	                            long startID = ((ReadHistory) memberInfo.getReadHistory().get(i)).getS();
	                            long endID = ((ReadHistory) memberInfo.getReadHistory().get(i)).getE();
	                            if (chatKey > startID && chatKey <= endID) {
	                                recipient.put(memberInfo.getMemberKey(), memberInfo);
	                            }
	                        }
	                        if((chatKey <= memberInfo.getLastGetChatKey()) && chatKey > memberInfo.getStartChatId()){
	                            recipient.put(memberInfo.getMemberKey(), memberInfo);
	                        }
	                    }else{
	                        if((chatKey <= memberInfo.getLastGetChatKey()) && chatKey > memberInfo.getStartChatId()){
	                            recipient.put(memberInfo.getMemberKey(), memberInfo);
	                        }
	                    }
	                }
	        }
	        return recipient;
	    }
}
