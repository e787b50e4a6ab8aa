package kr.pelvomex.k_messenger.activity;

import android.os.Bundle;
import android.view.MenuItem;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.fragment.GroupMapFragment;

/**
 * Member picker. Hosts GroupMapFragment in the select mode given by "selViewType" (200 new chat,
 * 400 memo recipients, 500 chat or memo); the fragment gets all of this activity's intent extras
 * (inMembers, selectedMems, msgTarType, exceptMe, memberCount, roomId), sets the result
 * ("members", "msgTarType") and finishes this activity itself.
 */
public class SelectMemberActivity extends BaseActionBarChattingActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A restored instance already holds its fragment.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content,
							GroupMapFragment.newInstance(getIntent().getIntExtra("selViewType", GroupMapFragment.TYPE_SELECT_FOR_CHAT),
									getIntent().getExtras()),
							SelectMemberActivity.class.getSimpleName()).commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.select_member_title));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The fragment refreshes the group map itself once the service is bound.
	 */
	@Override
	protected void onResumeWithServiceBinded()
	{
	}
}
