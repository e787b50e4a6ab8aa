package kr.pelvomex.k_messenger.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.fragment.Backable;
import kr.pelvomex.k_messenger.fragment.MessageViewFragment;

/**
 * Shows one memo. Hosts MessageViewFragment with this activity's intent extras ("msgkey",
 * "msgListType") as its arguments, tagged with the activity's simple name.
 */
public class MessageViewActivity extends BaseActionBarChattingActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content,
							Fragment.instantiate(this, MessageViewFragment.class.getName(), getIntent().getExtras()),
							MessageViewActivity.class.getSimpleName()).commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.message_view_title));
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

	@Override
	public void onBackPressed()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(MessageViewActivity.class.getSimpleName());
		if (fragment instanceof Backable && ((Backable) fragment).wantHandleBack())
		{
			return;
		}
		super.onBackPressed();
	}

	/**
	 * The fragment loads the memo itself once the service is bound.
	 */
	@Override
	protected void onResumeWithServiceBinded()
	{
	}
}
