/*
 * Pages through a list of chat entries as image fragments, creating one ImageFragment per position
 * on demand from the list index. instantiateItem and destroyItem keep a position-keyed table in
 * step with the fragments the pager currently holds, so getFragment can reach a live page from
 * outside. getImageFileViewingInfo returns the list entry for a page after checking its bounds.
 * Only the three-argument constructor sets the list and creates that table.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;

import kr.pelvomex.k_messenger.model.response.Chat.ChatData;

public class ImageFileViewerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = "ImageFileViewerAdapter";

	private Context mContext = null;

	private List<ChatData> mData = null;

	/**
	 * Weak references let a page fragment be collected after the pager releases it; entries are
	 * added in instantiateItem and removed in destroyItem, so only attached positions have keys.
	 */
	protected Hashtable<Integer, WeakReference<Fragment>> fragmentReferences = null;

	/* ===============================================================================================
	 * Constructor
	 * =============================================================================================== */

	public ImageFileViewerAdapter(FragmentManager fm) {
		super(fm);
	}

	public ImageFileViewerAdapter(Context context, List<ChatData> data, FragmentManager fm) {
		super(fm);

		this.mContext = context;
		this.mData = data;

		fragmentReferences = new Hashtable<Integer, WeakReference<Fragment>>();
	}

	/* ===============================================================================================
	 * Callbacks
	 * =============================================================================================== */
	@Override
	public Fragment getItem(int position) {
		ChatData data = null;

		// A position outside the list returns null instead of a fragment; e.g. with 3 entries,
		// position 3 hits the catch.
		try {
			data = mData.get(position);
			return ImageFragment.newInstance(data, position);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass either restores a saved fragment or calls getItem, so the table records
		// whichever instance the pager is actually showing.
		Fragment fragment = (Fragment)super.instantiateItem(container, position);
		fragmentReferences.put(position, new WeakReference<Fragment>(fragment));
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragmentReferences.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	/* ===============================================================================================
	 * Accessories
	 * =============================================================================================== */
	public Fragment getFragment(int position){
		// get() on the weak reference yields null if the fragment has already been collected.
		return fragmentReferences.get(position).get();
	}

	public ChatData getImageFileViewingInfo(int position) {
		if(mData == null) {
			Log.e(TAG, "getFileMsg() : nullpointerException");
			return null;
		}

		// Valid positions are 0 to size-1; e.g. with 5 entries, 0 through 4 pass and 5 or -1 log
		// and return null.
		if(position < 0 || position >= mData.size()) {
			Log.e(TAG, "getFileMsg() : index out of bound");
			return null;
		}

		return mData.get(position);
	}
}
