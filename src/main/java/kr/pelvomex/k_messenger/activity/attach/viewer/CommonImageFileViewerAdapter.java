/*
 * Feeds the image viewer's ViewPager one CommonImageFragment per uri in the list it is given,
 * building each page's fragment on demand from its list entry.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class CommonImageFileViewerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "CommonImageFileViewerAdapter";

    private Context mContext = null;
    private ArrayList<Uri> mData = null;

    /**
     * With this constructor the uri list stays null, so getCount reports 0 and the pager has no
     * pages.
     */
    public CommonImageFileViewerAdapter(FragmentManager fm) {
        super(fm);
    }

    public CommonImageFileViewerAdapter(Context c, ArrayList<Uri> uris, FragmentManager fm) {
        super(fm);

        mContext = c;
        mData = uris;
    }

    @Override
    public Fragment getItem(int i) {
        return CommonImageFragment.newInstance(mData.get(i), null, null);
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }
}
