/*
 * Screen shown without an action bar that receives a user id and password through intent extras.
 * It binds a complete button through ButterKnife and has a helper that shows an error dialog with
 * a single OK button, which only dismisses it.
 */
package kr.pelvomex.k_messenger.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import kr.pelvomex.k_messenger.R;

public class LinkAccountHelperActivity extends AppCompatActivity {
    /**
     * Intent extra keys read in onCreate.
     */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PASSWORD = "password";

    private String userId, userLdapPw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes instead of restoring, so the extras are read only on a fresh
        // start.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_link_account_helper);
        // The action bar is hidden after the layout is set; getSupportActionBar must be non-null
        // for this call.
        getSupportActionBar().hide();
        ButterKnife.bind(this);

        userId = getIntent().getStringExtra(EXTRA_USER_ID);
        userLdapPw = getIntent().getStringExtra(EXTRA_PASSWORD);
    }

    @OnClick(R.id.btn_complete)
    public void onClickComplete() {
    }

    private void showLinkErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.err_link_account))
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
        builder.create();
        builder.show();
    }
}
