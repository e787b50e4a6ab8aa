/*
 * Shows a fixed list of three companion apps and lets the user open or download each one. onResume
 * rebuilds the list through init, so each row's download button reflects the current install
 * state. Each row shows a name, a description, an icon picked by the item's id, and a download
 * button that opens the app's store page. Tapping a row launches the matching package by its
 * launch intent. Tap handling relies on list position matching each item's id constant.
 */
package kr.pelvomex.k_messenger.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.util.CommonUtils;

public class CoolBrandAppActivity extends BaseActionBarChattingActivity {
    public static final String TAG = "CoolBrandAppActivity";
    public static final String PACKAGE_NAME_COOLTOWN = "com.jiran.cooltown";
    public static final String PACKAGE_NAME_COOLNOTE= "com.jiran.directcloud.coolnote";
    public static final String PACKAGE_NAME_COOLVIEWER= "com.pelvomex.coolview";
    /**
     * Filled by ButterKnife.bind in onCreate and null before that call, so init must not run
     * earlier.
     */
    @BindView(R.id.lv_cool_brand_app) ListView lvCoolBrandApp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance is closed instead of being restored
        if (savedInstanceState != null){
            finish();
            return;
        }

        // The layout must be set before ButterKnife.bind, because the binding looks the list up in
        // the window's decor view.
        setContentView(R.layout.activity_cool_brand_app);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume rather than once in onCreate, so an app installed
        // or removed while the user was away shows or hides its download button on return.
        init();
    }

    private void init() {
        List<CoolBrandData> coolBrandDataList = new ArrayList<>();

        // Insertion order is significant: the click listener switches on list position and
        // compares it with these id constants, so the item with id n must be added nth (row 1 →
        // COOLNOTE → its package).
        coolBrandDataList.add(new CoolBrandData(CoolBrandData.COOLTOWN, getString(R.string.cooltown), getString(R.string.cooltown_desc), PACKAGE_NAME_COOLTOWN, "https://play.google.com/store/apps/details?id=com.jiran.cooltown"));
        coolBrandDataList.add(new CoolBrandData(CoolBrandData.COOLNOTE, getString(R.string.coolnote), getString(R.string.coolnote_desc), PACKAGE_NAME_COOLNOTE, "https://play.google.com/store/apps/details?id=com.jiran.directcloud.coolnote"));
        coolBrandDataList.add(new CoolBrandData(CoolBrandData.COOLVIEW, getString(R.string.coolviewer), getString(R.string.coolviewer_desc), PACKAGE_NAME_COOLVIEWER, "https://play.google.com/store/apps/details?id=com.pelvomex.coolview"));

        CoolBrandAdapter coolBrandAdapter = new CoolBrandAdapter(CoolBrandAppActivity.this, R.layout.list_item_cool_brand_app, coolBrandDataList);
        lvCoolBrandApp.setAdapter(coolBrandAdapter);
        lvCoolBrandApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the row position, not the item's id; a position outside 0–2 matches no case
                // and does nothing.
                switch (position) {
                    case CoolBrandData.COOLTOWN:
                        openApp(PACKAGE_NAME_COOLTOWN);
                        break;
                    case CoolBrandData.COOLNOTE:
                        openApp(PACKAGE_NAME_COOLNOTE);
                        break;
                    case CoolBrandData.COOLVIEW:
                        openApp(PACKAGE_NAME_COOLVIEWER);
                        break;
                }
            }
        });
    }

    /**
     * The argument is a package name. When the package manager gives no launch intent, such as for
     * a package that is not installed, this only logs and the tap is ignored.
     */
    private void openApp(String packageUri) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageUri);
        if (intent == null){
            Log.e(TAG, "openApp (line 85): Can't find packageName " + packageUri);
            return;
        }
        // Adds the launcher category to the package manager's launch intent before starting it.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up button closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Required hook from the base activity; this screen needs no work once the service is bound.
     */
    @Override
    protected void onResumeWithServiceBinded() {

    }

    /**
     * Value holder for one row. The id selects the row's icon in the adapter and is also expected
     * to equal the row's position in the list.
     */
    private class CoolBrandData {
        public static final int COOLTOWN = 0;
        public static final int COOLNOTE = 1;
        public static final int COOLVIEW = 2;
        public int id;
        public String name;
        public String desc;
        public String packageUri;
        public String downloadUrl;

        public CoolBrandData(int id, String name, String desc, String packageUri, String downloadUrl) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.packageUri = packageUri;
            this.downloadUrl = downloadUrl;
        }
    }

    /**
     * Row adapter that fills the list item layout from one CoolBrandData and decides whether its
     * download button is shown.
     */
    private class CoolBrandAdapter extends ArrayAdapter<CoolBrandData> {

        public CoolBrandAdapter(@NonNull Context context, int resource, @NonNull List<CoolBrandData> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                // Inflates a fresh row only when no recycled view is offered; otherwise the
                // recycled row is refilled below.
                convertView = View.inflate(getContext(), R.layout.list_item_cool_brand_app, null);
            }

            final CoolBrandData data = getItem(position);

            TextView tvName = convertView.findViewById(R.id.tv_cool_brand_app_name);
            TextView tvDesc = convertView.findViewById(R.id.tv_cool_brand_app_desc);
            ImageView ivIcon = convertView.findViewById(R.id.iv_cool_brand_app_icon);
            ImageButton ibDownload = convertView.findViewById(R.id.ib_cool_brand_app_download);
            // The click listener is set on every bind, so a recycled row's button opens the URL of
            // the item it now shows, not the item it showed before.
            ibDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Started through the enclosing activity, with FLAG_ACTIVITY_NEW_TASK on
                        // the ACTION_VIEW intent for the store URL.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.downloadUrl)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
            tvName.setText(data.name);
            tvDesc.setText(data.desc);
            // The icon is chosen by the item's id; each of the three constants has its own
            // drawable.
            switch (data.id) {
                case CoolBrandData.COOLTOWN:
                    ivIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_cooltown));
                    break;
                case CoolBrandData.COOLNOTE:
                    ivIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_coolnote));
                    break;
                case CoolBrandData.COOLVIEW:
                    ivIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_coolview));
                    break;
            }
            // Install state is checked each time the row is bound. Installed apps hide the button
            // with GONE, so it takes no space in the row.
            if (CommonUtils.isAppInstalled(getContext(), data.packageUri)) {
                ibDownload.setVisibility(View.GONE);
            } else {
                ibDownload.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }


}
