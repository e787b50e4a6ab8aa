/*
 * Declares a session with a group server: connect takes Auth, an address and a department id,
 * requests take group or organization ids, and on-prefixed callbacks take GroupMap response types,
 * UserInfo, ErrorEvent or, for a refresh, a plain result string.
 */
package kr.pelvomex.k_messenger.socket.Interface;

import java.util.List;

import kr.pelvomex.k_messenger.data.UserInfo;
import kr.pelvomex.k_messenger.event.ErrorEvent;
import kr.pelvomex.k_messenger.model.request.Auth;
import kr.pelvomex.k_messenger.model.response.GroupMap.GroupMapData;
import kr.pelvomex.k_messenger.model.response.GroupMap.GroupNickName;

public interface IGroupDService {
    public void connect(Auth param, String address, int departmentId);
    public void disconnect();

    public void onAuthSuccess(UserInfo info);
    public void onError(ErrorEvent event);
    public void onGroupNickName(List<GroupNickName> list);
    public void onGroupMap(GroupMapData groupMapData);
    public void onRequestRefreshGroupMap(String result);

    public void requestAuth(Auth param);
    public void requestGroupNickName(int groupId);
    public void requestGroupMap(int groupId);
    public void requestRefreshGroupMap(int orgId);
}
