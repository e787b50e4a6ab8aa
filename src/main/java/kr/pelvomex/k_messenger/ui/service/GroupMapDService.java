/*
 * Fetches the organization chart (groups, members, ranks, roles and relations) from the group
 * server on a background thread and mirrors it into the local database. requestGroupMap builds a
 * POST to "/groupmap" that authenticates either with enterprise code, member ID and digested
 * password or with the socket session id, and sends the locally known org version. On success it
 * saves identity values to preferences; if the reply carries "org", it wipes local organization
 * data, stores the parsed groups and members, and then calls finishGroupMapWork.
 * finishGroupMapWork re-marks expanded groups through initGroupMap and rebuilds the group tree.
 * The parsed lists and the two flags are fields shared between the worker task and those two
 * methods, so they only hold meaning after the org branch has run.
 */
package kr.pelvomex.k_messenger.ui.service;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.GroupMapHolder;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Group;
import kr.pelvomex.k_messenger.model.request.BasicNameValuePair;
import kr.pelvomex.k_messenger.model.response.GroupMap.GroupMapData;
import kr.pelvomex.k_messenger.model.response.GroupMap.Member;
import kr.pelvomex.k_messenger.model.response.GroupMap.Rank;
import kr.pelvomex.k_messenger.model.response.GroupMap.Relation;
import kr.pelvomex.k_messenger.model.response.GroupMap.Role;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.adapter.OnGroupMapFinish;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.GroupMapUtils;
import kr.pelvomex.k_messenger.util.UrlConnectionBuilder;

import org.json.JSONObject;

public class GroupMapDService {
	private static final String TAG = "GroupMapDService";
	/**
	 * Called from the worker thread, not from the caller of requestGroupMap.
	 */
	private OnGroupMapFinish onGroupMapFinish;
	private Context context;
	private ExecutorService executorService;
	/**
	 * These five fields are filled only when the reply contains "org"; initGroupMap later reads
	 * groupList and relationList from them.
	 */
	private List<kr.pelvomex.k_messenger.model.response.GroupMap.Group> groupList;
	private List<Member> memberList;
	private HashMap<Long, Rank> rankMap;
	private HashMap<Long, Role> roleMap;
	private List<Relation> relationList;
	/**
	 * True when the server sent no new organization, which makes finishGroupMapWork skip the
	 * profile-date reset and initGroupMap.
	 */
	private boolean isGroupMapAlreadyStored = false;
	/**
	 * Passed to the callback so it can tell whether local organization data was replaced.
	 */
	private boolean isNew = false;
	/**
	 * Groups flagged isExpanded before the reset, kept so that their expansion state can be
	 * reapplied to the freshly stored rows.
	 */
	private List<Group> expandedGroupList;

	public GroupMapDService(Context context, OnGroupMapFinish onGroupMapFinish) {
		this.context = context;
		this.onGroupMapFinish = onGroupMapFinish;
	}

	/**
	 * Returns at once; isFirst forces password authentication, and otherwise the stored socket
	 * session id is used whenever one exists.
	 */
	public void requestGroupMap(boolean isFirst) {
		// A new pool is created on each call; the shutdown at the end refuses further tasks but
		// lets the submitted one finish.
		executorService = Executors.newCachedThreadPool();
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "run (line 85): requestGroupMap()");
				boolean result = false;
				// Fallback code, kept when the server reports no code and used for any exception.
				int resultCode = 100000;
				try {
					String cryptType = PreferenceManager.getDefaultSharedPreferences(context).getString("crypt_type", "");
					String enterCode = PreferenceManager.getDefaultSharedPreferences(context).getString("enter_code", "");
					String member_email = PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "");
					String password = PreferenceManager.getDefaultSharedPreferences(context).getString("user_pw", "");
					password = CommonUtils.getDigestString(cryptType, password);
					int orgVersion = 0;
					// The stored version is sent only when the enterprise code and user id match
					// the last connected ones; for any other account 0 is sent.
					if (enterCode.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("connected_enter_code", ""))
							&& member_email.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("connected_user_id", ""))) {
						orgVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt("organ_ver", 0);
					}

					ArrayList<BasicNameValuePair> reqValues = new ArrayList<BasicNameValuePair>();

					if (isFirst) {
						Log.d(TAG, "run (line 117): ===================== ID와 비밀번호로 인증 =====================");
						reqValues.add(new BasicNameValuePair("enterpriseCode", enterCode));
						reqValues.add(new BasicNameValuePair("memberID", member_email));
						reqValues.add(new BasicNameValuePair("password", password));
						reqValues.add(new BasicNameValuePair("orgVersion", String.valueOf(orgVersion)));
					} else {
							// With no socket session yet, this falls back to the same credential
							// fields as the isFirst branch.
							if (Strings.isNullOrEmpty(LocalDataManager.getMemSocketSessionId())) {
                            Log.d(TAG, "run (line 117): ===================== ID와 비밀번호로 인증 =====================");
                            reqValues.add(new BasicNameValuePair("enterpriseCode", enterCode));
                            reqValues.add(new BasicNameValuePair("memberID", member_email));
                            reqValues.add(new BasicNameValuePair("password", password));
                            reqValues.add(new BasicNameValuePair("orgVersion", String.valueOf(orgVersion)));
                        } else {
                            Log.d(TAG, "run (line 124): ===================== Socket session id 로 인증 =====================");
                            String msessionId = LocalDataManager.getMemSocketSessionId();
                            int serverNum = LocalDataManager.getServerNum();

                            reqValues.add(new BasicNameValuePair("sId", msessionId));
                            reqValues.add(new BasicNameValuePair("orgVersion", String.valueOf(orgVersion)));
                            // serverNum is added only when positive, so a value of 0 or below
                            // leaves it out of the request.
                            if (serverNum > 0) {
                                reqValues.add(new BasicNameValuePair("serverNum", String.valueOf(serverNum)));
                            }
                        }
					}


					String groupServerUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("group_server", "");

					UrlConnectionBuilder.UrlConnectionData urlConnectionData = new UrlConnectionBuilder(groupServerUrl + "/groupmap").setMethod("POST").setValues(reqValues)
							.execute();

					boolean groupmapResult = urlConnectionData.getJSONObject().getString("result").equals("true");
					int newOrgVersion = 0;

					// On failure the server's "code" becomes the value the callback receives,
					// because result stays false.
					if (!groupmapResult) {
						resultCode = urlConnectionData.getJSONObject().getInt("code");

					} else {
						JSONObject data = urlConnectionData.getJSONObject().getJSONObject("data");
						Log.d(TAG, "run (line 169): result data = " + data.toString());
						int memberKey = data.getInt("memberKey");
						int enterId = data.getInt("enterpriseId");
						newOrgVersion = data.getInt("orgVersion");

						if (data.has("address")) {
							LocalDataManager.setAddress(data.getString("address"));
						}
						// These are written before the org check, so both branches persist them;
						// the connected_* values make the orgVersion comparison above match on the
						// next call.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("user_key", memberKey).apply();
						PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("enter_id", enterId).apply();
						PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("organ_ver", newOrgVersion).apply();
						PreferenceManager.getDefaultSharedPreferences(context).edit().putString("connected_enter_code", enterCode).apply();
						PreferenceManager.getDefaultSharedPreferences(context).edit().putString("connected_user_id", member_email).apply();

						if (data.has("org")) {
							Log.d(TAG, "run (line 149): Found new groupmap version");
							// This is read before resetOrganizationData, which removes these rows.
							expandedGroupList = DatabaseHelper.getInstance().getGroupDao().queryBuilder().where().eq("isExpanded", true).query();

							// 업데이트할 조직도를 새로 받아야할때 해당 계정의 모든 정보를 삭제한다.
							DatabaseHelper.getInstance().resetOrganizationData();
							isNew = true;

							JSONObject org = data.getJSONObject("org");
							GroupMapData groupMapData = new Gson().fromJson(org.toString(), new TypeToken<GroupMapData>() {
							}.getType());

							// Overwrites the organ_ver written above with the version inside the
							// org payload.
							PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("organ_ver", groupMapData.getEnterprise().getOrg_ver())
									.apply();
							PreferenceManager.getDefaultSharedPreferences(context).edit().putString("enter_name", groupMapData.getEnterprise().getName())
									.apply();

							groupList = groupMapData.getGroup();
							memberList = groupMapData.getMember();
							rankMap = GroupMapUtils.createRankMap(groupMapData.getRank());
							roleMap = GroupMapUtils.createRoleMap(groupMapData.getRole());
							relationList = groupMapData.getRelation();

							// 선택한 업체의 그룹정보를 DB에 저장한다.
							GroupMapUtils.storeGroupMap(DatabaseHelper.getInstance().getGroupDao(), groupList);

							// 선택한 업체의 멤버저장을 DB에 저장한다.
							GroupMapUtils.storeMemberData(enterId, DatabaseHelper.getInstance().getMemberDao(), memberList, rankMap, roleMap, relationList);
							// Setting it false makes finishGroupMapWork run initGroupMap on the
							// lists parsed above.
							isGroupMapAlreadyStored = false;

							finishGroupMapWork();

						} else {

							// No "org" in the reply: local data is kept, and only preferences and
							// the tree are refreshed.
							isGroupMapAlreadyStored = true;
							isNew = false;
							finishGroupMapWork();
						}

						result = true;

					}

					// Reports 0 on success and the server or fallback code on failure.
					onGroupMapFinish.onGroupMapFinish(result, isNew, result? 0:resultCode);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a missing JSON key or a database error, is reported
					// as a failure with isNew false.
					onGroupMapFinish.onGroupMapFinish(false, false, 100000);
				}

			}
		});
		executorService.shutdown();

	}

	/**
	 * Chooses which groups start expanded: the groups expanded before the reset if there were any,
	 * otherwise every group holding userKey plus all of its ancestors. Example: the user is in
	 * group 7, 7's parent is 3, 3's parent is 1, and 1's parent is absent from the list, so 7, 3
	 * and 1 are updated.
	 */
	private void initGroupMap(long userKey) {
		// 로컬 DB 에 기록되어있는 멤버가 속한 그룹 구하기.
		 Set<Long> set = new HashSet<Long>();

		// 입장전 그룹 가져오기.
		if (expandedGroupList != null && expandedGroupList.size() > 0) {
			for (Group g : expandedGroupList) {
				set.add(g.id);
			}
		} else {
			List<Long> ids = new ArrayList<Long>(); // 내가 있는 부서 리스트
			for (Relation relation : relationList) {
				if (relation.getmKey() == userKey) {
					ids.add(relation.getG_id());
				}
			}

			HashMap<Long, kr.pelvomex.k_messenger.model.response.GroupMap.Group> groupMap = new HashMap<Long, kr.pelvomex.k_messenger.model.response.GroupMap.Group>();

			for (kr.pelvomex.k_messenger.model.response.GroupMap.Group g : groupList) {
				groupMap.put(g.getId(), g);
			}

			// 각 부서에서 상위 부서를 따라 올라가며 모두 수집한다.
			for (Long id : ids) {
				kr.pelvomex.k_messenger.model.response.GroupMap.Group group = groupMap.get(id);

				while (group != null) {
					set.add(group.getId());
					// The climb stops when the parent id is not among the received groups, as at
					// the root.
					group = groupMap.get(group.getId_p());
				}
			}


		}

		// Each id gets its own UPDATE; a failing id is logged, and the rest are still processed.
		for (Long id : set) {
			UpdateBuilder<Group, Long> updateBuilder = DatabaseHelper.getInstance().getGroupDao().updateBuilder();
			try {
				updateBuilder.where().eq("id", id);
				updateBuilder.updateColumnValue("isExpanded", true);
				updateBuilder.update();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs on the worker thread right after the request; preferences and the tree are always
	 * refreshed, but expansion marks are only rebuilt after a new organization was stored.
	 */
	public void finishGroupMapWork() {
        Log.v(TAG, "finishGroupMapWork() : start");
        long mark_start = System.currentTimeMillis();
        /*
         * 그룹 Preference를 완성한다.
		 */
        GlobalSharedPreference.saveRealData(context);
        
		if (!isGroupMapAlreadyStored) {
            // Resets the stored latest profile image date only when a new organization was stored.
            GlobalSharedPreference.setLatestProfileImageDate(context, "1970-01-01T00:00:00.000Z");

            // user_key was saved as an int in the request and is widened to long for matching
            // relation keys.
            long userKey = PreferenceManager.getDefaultSharedPreferences(context).getInt("user_key", 0);
            
            initGroupMap(userKey);


		}

        // userName 설정.
		kr.pelvomex.k_messenger.db.model.Member myInfo = DatabaseHelper.getInstance().getMyInfo();
		// When the database has no row for the current user, the stored user name is left
		// unchanged.
		if(myInfo != null){
			GlobalSharedPreference.setUserName(context, myInfo.getName());
		}
        
        // Update group tree data list
        try {
			GroupMapHolder.createGroupTreeDataList(context);
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}

        long mark_end = System.currentTimeMillis();
        Log.d(TAG, "finishGroupMapWork(): end, duration : " + (mark_end - mark_start));
        
    }

}
