/*
 * Shows the organization chart as a tree of groups and members, with a favorites header above it
 * and a search result list, and in selection modes lets the user pick members to start a chat, a
 * secret chat or a message. bindGroupTreeData fills an InMemoryTreeStateManager from
 * GroupMapHolder data and skips members whose keys are in inMemberHashSet. Once the chat service
 * is bound, refreshGroupMap asks a GroupMapDService for the map. Its callback posts to UIHandler,
 * which rebuilds the tree when the map changed and then asks a NickNameDService for nicknames. The
 * nickname callback writes them to the database and to the in-memory members, then refreshes
 * presence and favorites. EventBus handlers keep nicknames, favorites and presence current while
 * the view exists, and mViewType, read from the arguments, decides which buttons show and whether
 * clicks select members or open profiles.
 */
package kr.pelvomex.k_messenger.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.LoginActivity;
import kr.pelvomex.k_messenger.activity.MessageWriteActivity;
import kr.pelvomex.k_messenger.activity.SelectMemberActivity;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.GroupMapData;
import kr.pelvomex.k_messenger.data.GroupMapHolder;
import kr.pelvomex.k_messenger.data.GroupTreeData;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Group;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.event.Chat.ChatAuthSuccessEvent;
import kr.pelvomex.k_messenger.event.Chat.FavoritesEvent;
import kr.pelvomex.k_messenger.event.Chat.NickNameChangeEvent;
import kr.pelvomex.k_messenger.event.Chat.PresenceEvent;
import kr.pelvomex.k_messenger.event.Chat.RefreshGroupMapEvent;
import kr.pelvomex.k_messenger.event.Chat.SchoolAccountUnlinkEvent;
import kr.pelvomex.k_messenger.event.RefreshEvent;
import kr.pelvomex.k_messenger.model.request.Invitee;
import kr.pelvomex.k_messenger.model.response.Chat.Favorites;
import kr.pelvomex.k_messenger.model.response.GroupMap.GroupNickName;
import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.GroupMapDService;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.service.NickNameDService;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;
import kr.pelvomex.k_messenger.ui.widget.adapter.FavoriteMemberAdapter;
import kr.pelvomex.k_messenger.ui.widget.adapter.GroupTreeAdapter;
import kr.pelvomex.k_messenger.ui.widget.adapter.OnGroupMapFinish;
import kr.pelvomex.k_messenger.ui.widget.adapter.OnNicknameFinish;
import kr.pelvomex.k_messenger.ui.widget.adapter.OnSelectMember;
import kr.pelvomex.k_messenger.ui.widget.adapter.SearchResultAdapter;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.GroupMapUtils;
import kr.pelvomex.k_messenger.util.SoundSearcher;

import org.apache.commons.lang3.ArrayUtils;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeViewList;

/**
 * The mode comes from the "fragmentViewType" argument and is one of the TYPE_* constants.
 * TYPE_NORMAL browses the chart. The other modes show the select-member container, where the
 * adapters' check state is reported back through onSelectMember.
 */
public class GroupMapFragment extends BaseChattingFragment implements OnSelectMember
		, OnGroupMapFinish, OnNicknameFinish {

	private static final String TAG = "GroupMapFragment";

	/**
	 * Both services are created on demand by refreshGroupMap and refreshNickName and set back to
	 * null in their finish callbacks. A refresh made while a request is still pending reuses the
	 * same service object.
	 */
	private GroupMapDService groupMapDService = null;
	private NickNameDService nickNameDService = null;

	/** A tree view. **/
	@BindView(R.id.treeViewList) TreeViewList treeViewList;
	@BindView(R.id.lv_group_list_search) ListView lvSearch;
	@BindView(R.id.ll_list_empty_view) LinearLayout llEmptyView;
	@BindView(R.id.ll_select_member_container) LinearLayout llSelectMemberContainer;

	/**
	 * Replaced on every bindGroupTreeData. The event handlers call refresh() on it, so they expect
	 * the first bind to have run.
	 */
	private InMemoryTreeStateManager<GroupMapData> treeStateManager;
	private GroupTreeAdapter groupTreeAdapter;

	/**
	 * Holds the deepest group depth seen, and depth + 1 wherever a member row was added. It is
	 * never reset, so after a rebind it keeps the largest value ever reached. The tree adapter is
	 * built with maxTreeLevel + 1 levels.
	 */
	public int maxTreeLevel = 0;

	/**
	 * Replaced by the tree adapter's own map through onSelectMember, so the chat and message
	 * buttons read the adapter's live selection.
	 */
	private HashMap<Long, Member> selectedMemberMap = new HashMap<>();
	/**
	 * Keys of members that must not appear in selection modes: the "inMembers" argument, plus the
	 * user's own key when "exceptMe" is set. It is only ever added to, so a rebind keeps earlier
	 * keys.
	 */
	private HashSet<Long> inMemberHashSet = new HashSet<>();
	/**
	 * Set to true by buildGroupTree when at least one member row is added. It chooses between the
	 * empty view and the tree when not searching.
	 */
	public boolean hasChild;

	private View emptyViewFooter = null;
	private boolean isFirst = true;

	/**
	 * View states for setView. Each state leaves exactly one of the empty view, the tree and the
	 * search list visible.
	 */
	private static final int VIEW_EMPTY = 0;
	private static final int VIEW_LIST = 1;
	private static final int VIEW_SEARCH = 2;
	/**
	 * Current search text, written by the text watcher and the clear button. Both the debounced
	 * search and buildGroupTree's filtering read it.
	 */
	public String filtered;

	@BindView(R.id.btn_start_chat) Button btnStartChat;
	@BindView(R.id.btn_start_secret_chat) Button btnStartSecretChat;
	@BindView(R.id.btn_add_msg_receiver) Button btnAddMsgReceiver;
	@BindView(R.id.cet_search) ClearableEditText cetSearch;
	/**
	 * Values for the "fragmentViewType" argument written by newInstance.
	 * TYPE_SELECT_FOR_CHAT_AND_MSG is also what the new-chat menu item passes to
	 * SelectMemberActivity.
	 */
	public static final int TYPE_NORMAL = 100;
	public static final int TYPE_SELECT_FOR_CHAT = 200;
	public static final int TYPE_SHARE = 300;
	public static final int TYPE_SELECT_FOR_MSG = 400;
	public static final int TYPE_SELECT_FOR_CHAT_AND_MSG = 500;

	private int mViewType = TYPE_NORMAL;

	private UIHandler uiHandler;
	/**
	 * Starts empty and is replaced by the list delivered with nicknames. FavoritesEvent then edits
	 * that list in place before redrawing the header.
	 */
	private List<Long> favoriteMemberKeyList = new ArrayList<>();
	private List<GroupNickName> groupNickNameList;

	/**
	 * Backing list of FavoriteMemberAdapter. refreshFavoriteList clears and refills this same
	 * instance, so the adapter only needs notifyDataSetChanged, not a new list.
	 */
	private List<GroupMapData> headerData = new ArrayList<>();
	private ListView favoriteListView;
	/**
	 * Retry budget for attaching. At 10 retries spaced 400 ms apart, a detached fragment keeps
	 * trying for about 4 seconds.
	 */
	private int retryRefreshGroupMapCtn = 10;

	/**
	 * Handler(Callback) binds to the looper of the thread that constructs the fragment. Each
	 * delayed message simply re-runs onResumeWithServiceBinded.
	 */
	private Handler refreshGroupMapHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			onResumeWithServiceBinded();
			return false;
		}
	});
	/**
	 * Debounce handler for search. Only message code 0 is used, and it is cancelled and re-sent on
	 * every keystroke.
	 */
	private Handler mSearchExecutorHandler;

	/**
	 * Writes the mode into the caller's bundle and uses that same bundle as the arguments, so
	 * bundleArgs must not be null.
	 */
	public static Fragment newInstance(int viewType, Bundle bundleArgs) {
		bundleArgs.putInt("fragmentViewType", viewType);
		GroupMapFragment fragment = new GroupMapFragment();
		fragment.setArguments(bundleArgs);
		return fragment;
	}

	public GroupMapFragment() {
		this.mSearchExecutorHandler = new SearchExecutorHandler(Looper.getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group_map, null);
		ButterKnife.bind(this, view);
		// Registration is guarded because a registered subscriber cannot be registered twice. It
		// pairs with the unregister in onDestroyView, so events reach this fragment only while its
		// view exists.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The menu, tree and favorites are bound whether or not the view is restored from saved state.
		if (savedInstanceState != null) {
			Log.d(TAG, "onViewCreated() : restored from saved state");
		}
		long start = System.currentTimeMillis();

		// Order matters here. initView reads mViewType, which bindGroupTreeData needs.
		// bindGroupTreeData creates favoriteListView and its adapter, which preLoadFavoriteList
		// casts and notifies.
		setHasOptionsMenu(true);
		initView();
		bindGroupTreeData();
		preLoadFavoriteList();
		Log.v(TAG, "onViewCreated() : finished, duration : " + (System.currentTimeMillis() - start));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Invalidating the menu makes the activity call onPrepareOptionsMenu again, so the
		// new-chat menu is re-inflated on every resume in normal mode.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onResumeWithServiceBinded() {
		// If the fragment is attached, the map is refreshed and the retry budget restored to 10.
		// Otherwise the call re-schedules itself after 400 ms until the budget reaches 0, then
		// only logs.
		if (isAdded()) {
			refreshGroupMap();
			retryRefreshGroupMapCtn = 10;
		} else {
			if (retryRefreshGroupMapCtn > 0) {
				Log.d(TAG, "onResumeWithServiceBinded: fragment not attached to Activity. retry:" + retryRefreshGroupMapCtn);
				refreshGroupMapHandler.sendEmptyMessageDelayed(0, 400);
				retryRefreshGroupMapCtn--;
			} else {
				Log.d(TAG, "onResumeWithServiceBinded: failed to refreshGroupMap!!");
			}
		}
	}

	@Override
	public void onAuthFailed() {
		super.onAuthFailed();
		logout(getString(R.string.err_auth_fail));
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Only the browsing mode replaces the menu with the new-chat menu; selection modes keep
		// the host activity's menu.
		if (mViewType == TYPE_NORMAL) {
			menu.clear();
			getActivity().getMenuInflater().inflate(R.menu.chat_list_new_chat, menu);
		}
	}

	/*
	 *
	 * Menu
	 *
	 *
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The user's own record goes in as "inMembers", so the selection screen leaves the user
		// out of the tree and the favorites. It opens in the chat-and-message mode.
		if (item.getItemId() == R.id.action_btn_new_chat) {
			ArrayList<Member> inMembers = new ArrayList<>();
			inMembers.add(DatabaseHelper.getInstance().getMyInfo());

			Intent intent = new Intent(getActivity(), SelectMemberActivity.class);
			intent.putExtra("inMembers", inMembers);
			intent.putExtra("selViewType", TYPE_SELECT_FOR_CHAT_AND_MSG);
			startActivityForResult(intent, CoolchatIntent.REQUEST_CODE_SELECT_MEMEBER);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Created lazily on the main looper, so results posted from the service callbacks are handled
	 * on the main thread.
	 */
	private Handler getUiHandler() {
		if (uiHandler == null) {
			uiHandler = new UIHandler(Looper.getMainLooper());
		}
		return uiHandler;
	}

	/**
	 * The host activity must be a BaseActionBarChattingActivity. When its chatting service is not
	 * bound, the request is logged and dropped.
	 */
	public void requestCreateRoom(ArrayList<Invitee> invitees, int roomType) {
		if (((BaseActionBarChattingActivity)getActivity()).isBound()){
			((BaseActionBarChattingActivity)getActivity()).mChattingService.requestCreateRoom(invitees, roomType);
		} else {
			Log.w(TAG, "requestCrewateRoom() : NOT BOUND");
		}
	}

	public void requestRoomInvite(long roomId, ArrayList<Invitee> invitees) {
		if (((BaseActionBarChattingActivity)getActivity()).isBound()){
			((BaseActionBarChattingActivity)getActivity()).mChattingService.requestRoomInvite(roomId, invitees);
		} else {
			Log.w(TAG, "requestCrewateRoom() : NOT BOUND");
		}
	}

	/*
	 *
	 * Init View
	 *
	 *
	 */
	private void initView() {
		// mViewType is set here, before setSelectMemberButton and bindGroupTreeData read it.
		// Without arguments it stays TYPE_NORMAL.
		if (getArguments() != null) {
			mViewType = getArguments().getInt("fragmentViewType", TYPE_NORMAL);
		}

		View btnClear = ButterKnife.findById(cetSearch, R.id.btn_clear);
		// Clears the box and resets filtered to empty, so the next rebind builds an unfiltered
		// tree.
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cetSearch.clearText();
				filtered = "";
			}
		});
		cetSearch.showLeftIcon(true);
		cetSearch.getEditText().setHint(getString(R.string.search_member_hint));
		cetSearch.setWatcher(new ClearableEditText.ClearableEditTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Debounce: each change cancels the pending search and schedules a new one 350 ms
				// later. For example, typing four letters 100 ms apart runs a single search 350 ms
				// after the last letter, using the final text.
				filtered = cetSearch.getText();
				mSearchExecutorHandler.removeMessages(0);
				Message message = mSearchExecutorHandler.obtainMessage(0);
				mSearchExecutorHandler.sendMessageDelayed(message, 350);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		setSelectMemberButton();
		// The chat buttons start disabled. onSelectMember enables them once at least one member is
		// selected, which happens during bindGroupTreeData when members are preselected.
		btnStartChat.setEnabled(false);
		btnStartSecretChat.setEnabled(false);

		if (mViewType == TYPE_SELECT_FOR_CHAT_AND_MSG) {
			btnAddMsgReceiver.setEnabled(false);
		}
		// An empty adapter is set up front so that handleSearch normally finds one to reuse.
		lvSearch.setAdapter(new SearchResultAdapter(getActivity(), new ArrayList<SearchResultAdapter.SearchResultItem>()));
	}

	private void setSelectMemberButton() {
		// Browsing hides the container. Chat modes show the chat button with a count of "0", plus
		// the secret chat button only when the secret-chat preference is set. Message modes show
		// the receiver button.
		if (mViewType == TYPE_NORMAL) {
			llSelectMemberContainer.setVisibility(View.GONE);
		} else {
			llSelectMemberContainer.setVisibility(View.VISIBLE);

			if (mViewType == TYPE_SELECT_FOR_CHAT || mViewType == TYPE_SELECT_FOR_CHAT_AND_MSG) {
				btnStartChat.setVisibility(View.VISIBLE);
				btnStartChat.setText(getString(R.string.chatting_count, "0"));

				if (GlobalSharedPreference.isSecretChat(getActivity())) {
					btnStartSecretChat.setVisibility(View.VISIBLE);
					btnStartSecretChat.setText(getString(R.string.secret_chatting_count, "0"));
				} else {
					btnStartSecretChat.setVisibility(View.GONE);
				}
			}

			if (mViewType == TYPE_SELECT_FOR_MSG) {
				btnAddMsgReceiver.setVisibility(View.VISIBLE);
				btnAddMsgReceiver.setText(getString(R.string.button_confirm));

			} else if (mViewType == TYPE_SELECT_FOR_CHAT_AND_MSG) {
				btnAddMsgReceiver.setVisibility(View.VISIBLE);
				btnAddMsgReceiver.setText(getString(R.string.msg_receiver_count, "0"));

			}

		}
	}

	private void preLoadFavoriteList() {
		String strFav = GlobalSharedPreference.getFavorites(getActivity());
		Gson gson = new Gson();
		// The saved favorites are a JSON array of member keys. Gson returns null for a null
		// string, and refreshFavoriteList treats null like an empty list.
		List<Long> savedFavList = gson.fromJson(strFav, new TypeToken<List<Long>>(){}.getType());
		refreshFavoriteList(savedFavList);
	}

	private void refreshFavoriteList(List<Long> savedFavList) {
		// Detached fragments return early because getString and getActivity need an attached
		// activity.
		if (!isAdded()) {
			Log.w(TAG, "refreshFavoriteList: fragment is not attached to activity.");
			return;
		}

		// These two synthetic group nodes are the header's section rows. They are placed under
		// GROUP_ID_ROOT_PARENT with zeroed trailing fields.
		GroupTreeData myGroupData = new GroupTreeData(
				new Group(Group.GROUP_ID_MY, Group.GROUP_ID_ROOT_PARENT, getString(R.string.my_profile), 0, 0),
				new ArrayList<Member>(),
				new ArrayList<GroupTreeData>()
		);
		GroupTreeData favoriteGroupData = new GroupTreeData(
				new Group(Group.GROUP_ID_FAVORITE, Group.GROUP_ID_ROOT_PARENT, getString(R.string.favorites, 0), 0, 0),
				new ArrayList<Member>(),
				new ArrayList<GroupTreeData>()
		);
		Member myInfo = DatabaseHelper.getInstance().getMyInfo();

		ArrayList<Member> favoriteMembers = new ArrayList<>();
		if (savedFavList != null && savedFavList.size() > 0) {
			for (long memberKey : savedFavList) {
				// In selection modes, favorites that are already members (inMemberHashSet) are
				// skipped. Each key is looked up in the member table and only the first matching
				// row is used, so keys with no row are dropped.
				if (! (mViewType != TYPE_NORMAL && inMemberHashSet.contains(memberKey))) {
					List<Member> members = DatabaseHelper.getInstance().getMemberDao().queryForEq("key", memberKey);
					if (members.size() > 0)
						favoriteMembers.add(members.get(0));
				}

			}
			// Favorites are ordered by name with String.compareTo, which compares character codes.
			Collections.sort(favoriteMembers, new Comparator<Member>() {
				public int compare(Member o1, Member o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});

		}

		// Header layout: in browsing mode, the "my profile" section and the user's own row come
		// first. The favorites section, titled with its count, and its members follow only when at
		// least one favorite resolved. For example, three favorites in browsing mode give six
		// header rows.
		headerData.clear();
		if (mViewType == TYPE_NORMAL) {
			headerData.add(myGroupData);
			headerData.add(myInfo);
		}
		if (favoriteMembers.size() > 0) {
			favoriteGroupData.group.name = getString(R.string.favorites, favoriteMembers.size());
			headerData.add(favoriteGroupData);
			headerData.addAll(favoriteMembers);
		}
		((FavoriteMemberAdapter) favoriteListView.getAdapter()).notifyDataSetChanged();
		// The favorites list sits inside the tree list's header, so it is sized to the full height
		// of its rows and lays out every favorite instead of scrolling on its own.
		final int totalHeight = CommonUtils.getListViewHeight(favoriteListView);
		favoriteListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				totalHeight));
		favoriteListView.requestLayout();

		// Writes the list back to preferences, so the keys from the latest nickname refresh or
		// favorites event are what the next launch preloads.
		GlobalSharedPreference.setFavorites(getActivity(), new Gson().toJson(savedFavList));
	}

	private void handleSearch(final String s) {
		// An empty query leaves search mode and shows the tree or the empty view. Otherwise
		// matching members are wrapped with their group path and shown in the search list.
		if (s == null || s.isEmpty()) {
			setSearchMode(false);

		} else {
			setSearchMode(true);
			ArrayList<Member> resultList = getSearchedGroupMapDataList(s);
			ArrayList<SearchResultAdapter.SearchResultItem> resultItemList = new ArrayList<>();
			for (Member member : resultList) {
				String groupName = getGroupDisplayName(member.getGroupId());
				resultItemList.add(new SearchResultAdapter.SearchResultItem(member, member.getGroupId(), groupName));
			}
			SearchResultAdapter searchAdapter = (SearchResultAdapter) lvSearch.getAdapter();
			if (searchAdapter == null) {
				Log.w(TAG, "handleSearch() : searchAdapter is null, create new instance");
				searchAdapter = new SearchResultAdapter(getActivity(), resultItemList);
				searchAdapter.setSelectMode(mViewType != TYPE_NORMAL);
				lvSearch.setAdapter(searchAdapter);

			} else {
				searchAdapter.setSelectMode(mViewType != TYPE_NORMAL);
				searchAdapter.setData(resultItemList);
			}

			// The search adapter shares the tree adapter's selection map, so a member checked in
			// either list shows as checked in the other. Toggles report counts back through
			// onSelectMember.
			if (groupTreeAdapter != null) {
				searchAdapter.setSelectedMemberMap(groupTreeAdapter.getSelectedMemberMap());
				searchAdapter.setOnSelctMemberListener(this);

			}

			if (LocalDataManager.getPresenceList() != null)
				searchAdapter.updatePresenceList(LocalDataManager.getPresenceList());

			// Decides the final view from this result, which overrides the choice setSearchMode
			// made from the list's old count.
			if(resultItemList.isEmpty()) {
				setView(VIEW_EMPTY);
			} else {
				setView(VIEW_SEARCH);
			}
		}

	}

	/**
	 * Recursive search over one group subtree. A matching group name adds that group's members and
	 * every descendant's members without further checks. Otherwise only members whose names match
	 * are added, and each child group is tested the same way. For example, searching "sal" adds
	 * all of a "Sales" group and its subgroups, but only matching names from "Support".
	 */
	private void addGroupRecursive(boolean isAllAdd, String search, GroupTreeData rootData, ArrayList<Member> retList) {
		String groupName = rootData.group.name;
		if (isAllAdd || SoundSearcher.matchString(groupName.toLowerCase(), search.toLowerCase())) {
			// Group matched: add all of its members, including those of child groups
			retList.addAll(rootData.memberList);
			if (rootData.childGroupList.size() > 0) {
				for (GroupTreeData childData : rootData.childGroupList) {
					addGroupRecursive(true, search, childData, retList);
				}
			}
		} else {
			// Group not matched: add only the members whose name matches
			if (rootData.memberList.size() > 0) {
				for (Member member : rootData.memberList) {
					if (SoundSearcher.matchString(member.getName().toLowerCase(), search.toLowerCase())) {
						retList.add(member);
					}
				}
			}

			if (rootData.childGroupList.size() > 0) {
				for (GroupTreeData childData : rootData.childGroupList) {
					addGroupRecursive(false, search, childData, retList);
				}
			}
		}
	}
	private ArrayList<Member> getSearchedGroupMapDataList(String str) {
		ArrayList<Member> resultList = new ArrayList<>();

		// Only the first root returned by GroupMapHolder is searched, together with its
		// descendants.
		GroupTreeData rootData = GroupMapHolder.getGroupDataParallel(getActivity()).get(0);
		addGroupRecursive(false, str, rootData, resultList);

		return resultList;
	}

	/**
	 * Builds "Parent > Child" from two lookups in the group table. When the group has no row,
	 * parentId stays -1 and child stays null. When the parent is missing or has an empty name,
	 * only the child name is used, and a null child is appended by StringBuilder as the text
	 * "null".
	 */
	private String getGroupDisplayName(long groupId) {
		StringBuilder name = new StringBuilder();

		String parent = null;
		String child = null;
		long parentId = -1;
		QueryBuilder<Group, Long> queryBuilder = DatabaseHelper.getInstance().getGroupDao().queryBuilder();
		try {
			List<Group> groupList = queryBuilder.where().eq("id", groupId).query();
			if (groupList != null && !groupList.isEmpty()){
				Group group = groupList.get(0);
				child = group.name;
				parentId = group.parentId;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			List<Group> groupList = queryBuilder.where().eq("id", parentId).query();
			if (groupList != null && !groupList.isEmpty())
				parent = groupList.get(0).name;

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (parent == null || parent.isEmpty()) {
			name.append(child);
		} else {
			name.append(parent);
			name.append(" > ");
			name.append(child);
		}

		return name.toString();
	}

	private void setSearchMode(boolean isSearchMode) {
		if (lvSearch == null || treeViewList == null) {
			Log.e(TAG, "setSearchMode() : nullpointerException");
			return;
		}
		// In search mode, the view follows the search list's current count. Outside search mode,
		// hasChild picks the empty view or the tree, and the tree adapter is refreshed.
		if (isSearchMode) {
			if (lvSearch.getCount() == 0) {
				setView(VIEW_EMPTY);
			} else {
				setView(VIEW_SEARCH);

				if (lvSearch != null && lvSearch.getAdapter() != null)
					((SearchResultAdapter) lvSearch.getAdapter()).notifyDataSetChanged();
			}
		} else {
			if (!hasChild) {
				setView(VIEW_EMPTY);
			} else {
				setView(VIEW_LIST);
				if (groupTreeAdapter != null)
					groupTreeAdapter.refresh();
			}
		}
	}

	private void setView(int viewType) {
		switch (viewType) {
			case VIEW_EMPTY:
				llEmptyView.setVisibility(View.VISIBLE);
				treeViewList.setVisibility(View.GONE);
				lvSearch.setVisibility(View.GONE);
				break;
			case VIEW_LIST:
				llEmptyView.setVisibility(View.GONE);
				lvSearch.setVisibility(View.GONE);
				treeViewList.setVisibility(View.VISIBLE);
				break;
			case VIEW_SEARCH:
				llEmptyView.setVisibility(View.GONE);
				lvSearch.setVisibility(View.VISIBLE);
				treeViewList.setVisibility(View.GONE);
				break;
		}

	}

	private View inflateEmptyView() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View emptyView = inflater.inflate(R.layout.layout_empty_view_search, null);

		return emptyView;
	}

	@Override
	public void onDestroyView() {

		// Pairs with the guarded register in onCreateView, so a recreated view registers again.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroyView();
	}


	/*
	 *
	 * Group Map Data
	 *
	 *
	 */
	private void bindGroupTreeData() {
		// Runs from onViewCreated and again whenever a fetched group map has changed. It builds a
		// fresh state manager, tree adapter and favorites adapter each time, while filtered and
		// inMemberHashSet carry over.
		Log.d(TAG, "bindGroupTreeData(): start");
		long start = System.currentTimeMillis();
		hasChild = false;
		treeStateManager = new InMemoryTreeStateManager<>();

		// Selection modes collect the keys to exclude before the tree is built, because
		// buildGroupTree checks inMemberHashSet for every member.
		if (mViewType != TYPE_NORMAL) {
			ArrayList<Member> members = new ArrayList<>();
			if (getArguments() != null)
				members = getArguments().getParcelableArrayList("inMembers");

			if (members != null) {
				for (Member member : members) {
					inMemberHashSet.add(member.getKey());
				}
			}

			if (getArguments() != null 
					&& getArguments().getBoolean("exceptMe", false)) {
				inMemberHashSet.add(GlobalSharedPreference.getUserKey(getActivity()));
			}
		}

		final TreeBuilder<GroupMapData> treeBuilder = new TreeBuilder<>(treeStateManager);
		// Each top-level entry from GroupMapHolder becomes its own root. Selection modes leave out
		// the "my profile" root and expand every group beneath the others.
		for (GroupTreeData rootData : GroupMapHolder.getGroupDataParallel(getActivity())) {

			// GroupMap에서 보여지는 Group이 Root가 아닌 경우(내 프로필) skip
			if (mViewType != TYPE_NORMAL &&
					rootData.group.id == Group.GROUP_ID_MY)
				continue;

			buildGroupTreeForRoot(rootData, treeBuilder);

			if (mViewType != TYPE_NORMAL) {
				// 선택 모드로 진입한 경우 모든 group은 열려있도록 처리
				treeStateManager.expandEverythingBelow(rootData);
			}
		}

		// Keys in "selectedMems" are boxed into a List<Long> for the adapter, which starts with
		// those members checked.
		List<Long> selectedMembers = null;
		if (getArguments() != null
				&& getArguments().containsKey("selectedMems")) {
			long[] membersKey = getArguments().getLongArray("selectedMems");
			selectedMembers = Arrays.asList(ArrayUtils.toObject(membersKey));
		}

		groupTreeAdapter = new GroupTreeAdapter(getActivity(), treeStateManager, 
				maxTreeLevel + 1, mViewType, inMemberHashSet, selectedMembers);
		groupTreeAdapter.setSearchStr(filtered);
		groupTreeAdapter.setOnCountChangeListener(this);
		// Shares the adapter's selection from the start, so members preselected by "selectedMems"
		// are returned even when none is toggled.
		onSelectMember(groupTreeAdapter.getSelectedMemberMap());

		treeViewList.setDrawingCacheEnabled(false);
		treeViewList.setScrollingCacheEnabled(false);

		// The favorites header is added only on the first bind. Later binds keep the existing
		// favoriteListView and give it a new adapter tied to the new tree adapter.
		if (treeViewList.getHeaderViewsCount() <= 0) {
			View view = View.inflate(getActivity(), R.layout.layout_listview, null);
			favoriteListView = (ListView) view.findViewById(R.id.list);
			final FavoriteMemberAdapter favoriteMemberAdapter = new FavoriteMemberAdapter(getActivity(), R.layout.li_groupmap_member,
					headerData, mViewType, groupTreeAdapter);
			favoriteMemberAdapter.updatePresenceList(LocalDataManager.getPresenceList());
			favoriteListView.setAdapter(favoriteMemberAdapter);

			favoriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					GroupMapData data = headerData.get(position);
					if (data.isGroup()) {
						if (mViewType != TYPE_NORMAL) {
							((FavoriteMemberAdapter) favoriteListView.getAdapter()).toggleSelectFavoriteGroup();
							((FavoriteMemberAdapter) favoriteListView.getAdapter()).notifyDataSetChanged();
							groupTreeAdapter.notifyDataSetChanged();
						}
					} else {
						if (mViewType == TYPE_NORMAL) {
							BaseActionBarChattingActivity baseActionBarChattingActivity = (BaseActionBarChattingActivity) getActivity();
							DialogManager.showProfileDialog(baseActionBarChattingActivity, (Member) data);

						} else {
							((FavoriteMemberAdapter) favoriteListView.getAdapter()).notifyDataSetChanged();
							groupTreeAdapter.toggleMember((Member) data);
						}
					}
				}
			});
			treeViewList.addHeaderView(view);
		} else {
			final FavoriteMemberAdapter favoriteMemberAdapter = new FavoriteMemberAdapter(getActivity(), R.layout.li_groupmap_member,
					headerData, mViewType, groupTreeAdapter);
			favoriteMemberAdapter.updatePresenceList(LocalDataManager.getPresenceList());
			favoriteListView.setAdapter(favoriteMemberAdapter);
		}

		treeViewList.setAdapter(groupTreeAdapter);
		treeViewList.setCollapsedDrawable(null);
		treeViewList.setExpandedDrawable(null);
		treeViewList.setIndentWidth(0);

		// After the adapter expands or collapses the clicked row, the list scrolls so newly shown
		// rows come into view. For example, with row 10 last visible, a click on row 8 that adds 5
		// rows scrolls to 10 + (5 − 2) = 13, the last new child. The favorites header is then
		// redrawn to match the selection.
		treeViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int preCount = treeStateManager.getVisibleCount();
				groupTreeAdapter.handleItemClick(view, view.getTag());
				int visibleCount = treeStateManager.getVisibleCount();

				int lastVisiblePosition = parent.getLastVisiblePosition();
				if (parent.getCount() > lastVisiblePosition && lastVisiblePosition >= position)
					treeViewList.smoothScrollToPosition(lastVisiblePosition
							+ (visibleCount - preCount - (lastVisiblePosition - position)));

				((FavoriteMemberAdapter) favoriteListView.getAdapter()).notifyDataSetChanged();
			}
		});

		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		// The empty view shows when no member passed the exclusion and filter checks.
		if (!hasChild) {
			setView(VIEW_EMPTY);
		} else {
			setView(VIEW_LIST);
		}

		// In browsing mode, the search box is refilled with the last search saved by
		// SearchExecutorHandler.
		if (!Strings.isNullOrEmpty(GlobalSharedPreference.getLatestSearchedString(getActivity())) && mViewType == TYPE_NORMAL) {
			cetSearch.setText(GlobalSharedPreference.getLatestSearchedString(getActivity()));
		}

		Log.v(TAG, "bindGroupTreeData() : end, duration : " + (System.currentTimeMillis() - start));
	}

	private void buildGroupTreeForRoot(GroupTreeData rootData, final TreeBuilder<GroupMapData> treeBuilder) {
		// Adds the root at its stored depth and then recurses. TreeBuilder.sequentiallyAddNextNode
		// expects nodes in tree order, which this call followed by the depth-first recursion
		// provides.
		treeBuilder.sequentiallyAddNextNode(rootData, rootData.group.depth, rootData.group.name);
		buildGroupTree(treeBuilder, rootData);
	}

	private void buildGroupTree(TreeBuilder<GroupMapData> treeBuilder, GroupTreeData parentData) {
		Log.v(TAG, "buildGroupTree() : " + parentData.toString());
		// Top-level groups and the "my profile" and favorites groups are always marked expanded.
		// Other groups keep their isExpanded flag, which decides whether their member rows start
		// visible.
		if (parentData.group.parentId == Group.GROUP_ID_ROOT_PARENT ||
				parentData.group.id == Group.GROUP_ID_MY ||
				parentData.group.id == Group.GROUP_ID_FAVORITE)
			parentData.group.isExpanded = true;
			
		maxTreeLevel = Math.max(parentData.group.depth, maxTreeLevel);

		// Clears the isChecked flag on the shared member objects before rebuilding, so checks now
		// come only from the adapter's selection.
		resetCheckState(parentData.memberList);
		for (Member member : parentData.memberList) {
			if (!inMemberHashSet.contains(member.getKey())) {

				// Without a filter, every remaining member is added and its group is expanded or
				// collapsed by its flag. With a filter, a member is added when any name in its
				// group's full path matches, or its own name does, and expansion is left
				// unchanged.
				if (Strings.isNullOrEmpty(filtered)) {
					maxTreeLevel = Math.max(parentData.group.depth + 1, maxTreeLevel);

					treeBuilder.addRelation(parentData, member, member.getName());
					hasChild = true;
					if (parentData.group.isExpanded) {
						treeStateManager.expandDirectChildrenNotNotify(parentData);

					} else {
						treeStateManager.collapseChildrenNotNotify(parentData);
					}

				} else {
					
					boolean isMatchedFullGroupName = false;
					List<String> fullName = GroupMapHolder.getGroupFullName(parentData);
					if (fullName != null && fullName.size() > 0) {
						for (String name : fullName) {
							if (SoundSearcher.matchString(name.toLowerCase(), filtered.toLowerCase())) {
								isMatchedFullGroupName = true;
								break;
							}
						}
					}


					if (isMatchedFullGroupName || SoundSearcher.matchString(member.getName().toLowerCase(), filtered.toLowerCase())) {
						maxTreeLevel = Math.max(parentData.group.depth + 1, maxTreeLevel);

						treeBuilder.addRelation(parentData, member, member.getName());
						hasChild = true;
					}
				}
			}
		}

		// Child groups are always added, whether or not any of their members matched, so a
		// filtered tree keeps the full group structure.
		for (GroupTreeData childData : parentData.childGroupList) {
			treeBuilder.addRelation(parentData, childData, childData.group.name);
			buildGroupTree(treeBuilder, childData);
		}
	}

	private void resetCheckState(List<Member> memberList) {
		for (Member member : memberList) {
			member.isChecked = false;
		}
	}

	@Override
	public void onSelectMember(HashMap<Long, Member> selectedMember) {
		this.selectedMemberMap = selectedMember;

		String count;
		if (selectedMemberMap.size() > 1000)
			count = getString(R.string.member_max_signature);
		else
			count = String.valueOf(selectedMemberMap.size());

		btnStartChat.setText(getString(R.string.chatting_count, count));
		btnStartSecretChat.setText(getString(R.string.secret_chatting_count, count));
		if (mViewType == TYPE_SELECT_FOR_CHAT_AND_MSG) {
			btnAddMsgReceiver.setText(getString(R.string.msg_receiver_count, count));
		}

		if (selectedMemberMap.size() > 0) {
			btnStartChat.setEnabled(true);
			btnStartSecretChat.setEnabled(true);
			if (mViewType == TYPE_SELECT_FOR_CHAT_AND_MSG) {
				btnAddMsgReceiver.setEnabled(true);
			}
		} else {
			btnStartChat.setEnabled(false);
			btnStartSecretChat.setEnabled(false);
			if (mViewType == TYPE_SELECT_FOR_CHAT_AND_MSG) {
				btnAddMsgReceiver.setEnabled(false);
			}
		}
	}


	/*
	 *
	 * Event Listener
	 *
	 *
	 */
	@OnClick(R.id.btn_add_msg_receiver)
	public void onClickSelectMemberForMessage(Button btn) {
		// Selected members are sent as keys. In TYPE_SELECT_FOR_MSG they go back to the caller
		// with "msgTarType" from the arguments. In the chat-and-message mode they open
		// MessageWriteActivity as a long array. The host activity finishes in every mode.
		ArrayList<Long> selectedMemberKeyList = new ArrayList<>();
		for (Member member : selectedMemberMap.values()) {
			selectedMemberKeyList.add(member.getKey());
		}

		if (mViewType == TYPE_SELECT_FOR_MSG) {
			getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent()
					.putExtra("members", selectedMemberKeyList)
					.putExtra("msgTarType", getArguments().getInt("msgTarType", 0))
			);
		} else if (mViewType == TYPE_SELECT_FOR_CHAT_AND_MSG) {
			getActivity().startActivity(new Intent(getActivity(), MessageWriteActivity.class)
			.putExtra("receivers", Longs.toArray(selectedMemberKeyList)));

		}
		getActivity().finish();
	}

	@OnClick({R.id.btn_start_chat, R.id.btn_start_secret_chat})
	public void onClickSelectMemberForChatContainer(Button btn) {
		int roomType;
		// The normal chat button maps to room type 1 and the secret chat button to 2. Any other id
		// falls back to 1.
		switch (btn.getId()) {
			case R.id.btn_start_chat:
				roomType = 1;
				break;
			case R.id.btn_start_secret_chat:
				roomType = 2;
				break;
			default:
				roomType = 1;
		}
		ArrayList<Invitee> inviteeList = new ArrayList<>();
		int memberCount = getArguments().getInt("memberCount", 0);
		long roomId = getArguments().getLong("roomId", 0);

		// A normal chat started from a room with more than two members invites the selected
		// members into that room, leaving out the user's own key. Otherwise a new room is
		// requested with the selected members plus any "inMembers". For example, from a one-to-one
		// room both existing members go into the new room.
		if (memberCount > 2 && roomType == 1) {
			for (Member member : selectedMemberMap.values()) {
				if (member.getKey() == GlobalSharedPreference.getUserKey(getActivity()))
					continue;
				inviteeList.add(new Invitee(member.getEnterId(), member.getKey(), member.getName()));
			}
			requestRoomInvite(roomId, inviteeList);
		} else {
			for (Member member : selectedMemberMap.values()) {
				inviteeList.add(new Invitee(member.getEnterId(), member.getKey(), member.getName()));
			}
			ArrayList<Member> members = getArguments().getParcelableArrayList("inMembers");
			if (members != null) {
				for (Member member : members) {
					inviteeList.add(new Invitee(member.getEnterId(), member.getKey(), member.getName()));
				}
			}
			requestCreateRoom(inviteeList, roomType);
		}
		// The share screen stays until the new room arrives (CreateRoomEvent), then hands its content on.
		if (mViewType == TYPE_SHARE) return;
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}


	/*
	 * Event
	 */
	@Subscribe
	public void onEventMainThread(NickNameChangeEvent event) {
		// The nickname is stored in the member table's statusMessage column. It is then copied
		// into every in-memory member object with that key across all groups, so the tree and
		// favorites show it after the refresh.
		long userKey = event.getNickNameChange().getKey();
		String nickName = event.getNickNameChange().getNickName();

		UpdateBuilder<Member, Long> updateBuilder = DatabaseHelper.getInstance().getMemberDao().updateBuilder();
		try {
			updateBuilder.where().eq("key", userKey);
			// the value is written into the SQL unescaped, so quotes are doubled
			updateBuilder.updateColumnValue("statusMessage", nickName == null ? null : nickName.replace("'", "''"));
			updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		List<GroupTreeData> groupDataList = GroupMapHolder.getGroupDataParallel(getActivity());
		List<Member> memberList = GroupMapHolder.getMember(groupDataList, userKey, true);
		for (Member member : memberList) {
			member.setStatusMessage(nickName);
		}

		treeStateManager.refresh();
		((FavoriteMemberAdapter) favoriteListView.getAdapter()).notifyDataSetChanged();
	}

	@Subscribe
	public void onEventMainThread(RefreshGroupMapEvent event) {
		// Only refreshes for events of the enterprise the user belongs to.
		if (event.getEnterId() == GlobalSharedPreference.getEnterpriseId(getActivity())) {
			refreshGroupMap();
		}
	}


	/**
	 * 조직도 받아오기
	 */
	private void refreshGroupMap() {
		if (groupMapDService == null)
			groupMapDService = new GroupMapDService(getActivity(), this);

		groupMapDService.requestGroupMap(false);
	}

	@Override
	public void onGroupMapFinish(boolean isSuccess, boolean isChanged, int errorCode) {
		if (isSuccess) {
			Message message = new Message();
			message.what = UIHandler.HD_GROUP_MAP_FINISH;
			message.arg1 = isChanged ? 1 : 0;
			getUiHandler().sendMessage(message);

		} else {
			Message message = new Message();
			message.what = UIHandler.HD_API_ERROR_FINISH;
			message.arg1 = errorCode;
			getUiHandler().sendMessage(message);
		}
		groupMapDService = null;
	}


	/**
	 * 자동로그인 플래그 해제, 저장된 비밀번호 삭제 및 불러온 유저 데이터 삭제
	 */
	private void logout(String message) {
		DialogManager.showSimpleToast(getActivity(), message);
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit().putBoolean("auto_login", false).apply();
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit().putString("user_pw", "").apply();
		GlobalSharedPreference.destroy();
		// Uses the application context for the intent. SINGLE_TOP with CLEAR_TOP reuses an
		// existing LoginActivity and removes the activities above it.
		Intent intent = new Intent(GlobalApplication.INSTANCE, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * nickName 받아오기
	 */
	private void refreshNickName() {
		if (nickNameDService == null)
			nickNameDService = new NickNameDService(getActivity(), this);

		nickNameDService.requestNickName();
	}

	@Override
	public void onNickNameFinish(boolean isSuccess, List<GroupNickName> nickNameList,
								 List<Long> favoriteMemberKeyList, List<Presence> presenceList) {
		// A failed request leaves the stored lists and presence unchanged and posts nothing. On
		// success, presence is kept globally in LocalDataManager so every adapter reads the same
		// list.
		if (isSuccess) {
			this.groupNickNameList = nickNameList;
			this.favoriteMemberKeyList = favoriteMemberKeyList;
			LocalDataManager.setPresenceList(presenceList);

			getUiHandler().sendEmptyMessage(UIHandler.HD_NICK_NAME_FINISH);
		}
		nickNameDService = null;
	}


	/*
	 * Event Listener
	 */
	public void onEventMainThread(FavoritesEvent event) {
		// greenrobot EventBus finds handlers by their onEventMainThread name and runs them on the
		// main thread, so this one is delivered like the others. A reg of 0 removes keys; any
		// other value adds them. The long key is boxed, so remove(Object) drops the first equal
		// value rather than an index.
		Favorites favorites = event.getFavorites();

		if (favorites.getReg() == 0) {
			for (long memberKey : favorites.getMembers()) {
				favoriteMemberKeyList.remove(memberKey);
			}
			refreshFavoriteList(favoriteMemberKeyList);
		} else {
			for (long memberKey : favorites.getMembers()) {
				favoriteMemberKeyList.add(memberKey);
			}
			refreshFavoriteList(favoriteMemberKeyList);
		}
		String msg = favorites.getReg() == 1 ? getString(R.string.register_favorites) : getString(R.string.unregister_favrites);
		DialogManager.showSimpleToast(getActivity(), msg);
	}

	@Subscribe
	public void onEventMainThread(RefreshEvent event) {
		// UIHandler posts this event after applying nicknames, so this fragment redraws itself
		// too. It needs a completed bind because treeStateManager and favoriteListView are
		// dereferenced.
		treeStateManager.refresh();
		((FavoriteMemberAdapter) favoriteListView.getAdapter()).notifyDataSetChanged();
	}

	@Subscribe
	public void onEventMainThread(PresenceEvent event) {
		Log.d(TAG, "onEventMainThread (line 980): " + event.toString());
		final Presence presence = event.getPresence();
		// Presence is pushed to both adapters, since a member can show in the tree and in the
		// favorites header.
		groupTreeAdapter.updatePresence(presence);
		((FavoriteMemberAdapter) favoriteListView.getAdapter()).updatePresence(presence);
	}

	@Subscribe
	public void onEventMainThread(SchoolAccountUnlinkEvent event) {
		Log.d(TAG, "onEventMainThread (line 1160): SchoolAccountlinkEvent = " + event.getSchoolAccountUnlink().toString());
		logout(getString(R.string.err_unlink_account));
	}

	@Subscribe
	public void onEventMainThread(ChatAuthSuccessEvent e) {
	}

	/*
	 *
	 * Handler
	 *
	 *
	 */
	class UIHandler extends Handler {

		/**
		 * Message codes for the group-map result, the nickname result and API errors. A group-map
		 * result always goes on to request nicknames, so each refresh runs as map then nicknames.
		 */
		public static final int HD_GROUP_MAP_FINISH = 1000;
		private static final int HD_NICK_NAME_FINISH = 2000;
		private static final int HD_API_ERROR_FINISH = 3000;

		UIHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// Messages arriving while the fragment is not attached to its activity are dropped.
			if (!isAdded()) return;

			switch (msg.what) {
				case HD_GROUP_MAP_FINISH:
					boolean isUpdated = msg.arg1 == 1;
					// Only a changed map reloads profile images and rebuilds the tree. An
					// unchanged map keeps the current tree but still refreshes nicknames.
					if (isUpdated) {
						ImageLoaderService.getInstance().reloadAllProfileImages();
						bindGroupTreeData();
					}
					refreshNickName();
					break;

				case HD_NICK_NAME_FINISH:
					Log.d("UIHandler", "handleMessage (line 439): HD_NICK_NAME_FINISH");
					if (groupNickNameList != null) {
						// Each nickname is written to the database and to the matching in-memory
						// members with the same quote doubling as the nickname-change handler. A
						// failed update for one key is printed and the loop continues with the
						// next key.
						HashMap<Long, String> nickNameMap = GroupMapUtils.createNickNameMap(groupNickNameList);
						UpdateBuilder<Member, Long> updateBuilder = DatabaseHelper.getInstance().getMemberDao().updateBuilder();
						for (Map.Entry<Long, String> nickNameMapEntry : nickNameMap.entrySet()) {
							try {
								long key = nickNameMapEntry.getKey();
								String nickName = nickNameMapEntry.getValue().replace("'", "''");

								updateBuilder.where().eq("key", key);
								updateBuilder.updateColumnValue("statusMessage", nickName);
								updateBuilder.update();

								List<Member> memberList = GroupMapHolder.getMember(GroupMapHolder.getGroupDataParallel(getActivity()), nickNameMapEntry.getKey(), true);
								for (Member member : memberList) {
									member.setStatusMessage(nickNameMapEntry.getValue());
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}

						if (groupTreeAdapter != null && LocalDataManager.getPresenceList() != null) {
							groupTreeAdapter.updatePresenceList(LocalDataManager.getPresenceList());
						}

						if (favoriteListView.getAdapter() != null && LocalDataManager.getPresenceList() != null)
							((FavoriteMemberAdapter) favoriteListView.getAdapter()).updatePresenceList(LocalDataManager.getPresenceList());

						if (treeStateManager != null)
							treeStateManager.refresh();

					}

					// Runs even when no nickname list arrived, so the favorites header is rebuilt
					// from the latest favorite keys on every successful refresh.
					refreshFavoriteList(favoriteMemberKeyList);
					EventBus.getDefault().post(new RefreshEvent(null));
					break;
				case HD_API_ERROR_FINISH:
					int errorCode = msg.arg1;
					DialogManager.showErrorToast(getActivity(), errorCode);
					// A toast shows for every error. Only PWD_MISMATCH and NO_MEMBER also log the
					// user out.
					if (errorCode == CoolchatDef.PWD_MISMATCH || errorCode == CoolchatDef.NO_MEMBER) {
						logout(getString(R.string.err_auth_fail));
					}
					break;
			}
		}
	}

	//Search
	private class SearchExecutorHandler extends Handler {
		private SearchExecutorHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			// Skips the search once the fragment has no activity. Otherwise it searches with the
			// current value of filtered, which is the latest text, not the text at the moment the
			// search was scheduled.
			if (getActivity() == null) return;

			// In browsing mode the query is saved so bindGroupTreeData can put it back in the
			// search box.
			if (mViewType == TYPE_NORMAL) {
				GlobalSharedPreference.setLatestSearchedString(getActivity(), filtered);
			}
			handleSearch(filtered);
		}
	}
}
