package kr.pelvomex.k_messenger.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.fragment.MessageWriteFragment;

public class MessageWriteActivity extends BaseActionBarChattingActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The fragment takes this activity's intent extras as its arguments. It is tagged with the
		// activity's simple name.
		if (savedInstanceState == null)
		getSupportFragmentManager()
				.beginTransaction()
				.add(android.R.id.content,
						Fragment.instantiate(this, MessageWriteFragment.class.getName(), getIntent().getExtras()),
						MessageWriteActivity.class.getSimpleName()).commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.msg_send_title));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// With no break, the call falls through to the superclass handler after finishing.
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This screen has nothing to refresh once the service is bound.
	 */
	@Override
	protected void onResumeWithServiceBinded()
	{
	}
}
