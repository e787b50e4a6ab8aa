/*
 * Shows a screen for users who have not agreed. It reads a user id and password from the launching
 * intent, and ButterKnife binds the complete button to onClickComplete. When recreated from saved
 * state, it finishes instead.
 */
package kr.pelvomex.k_messenger.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import kr.pelvomex.k_messenger.R;

public class NotAgreeHelperActivity extends AppCompatActivity {

  /**
   * Extra keys that callers use when starting this activity; an extra that is not supplied leaves
   * its field null.
   */
  public static final String EXTRA_USER_ID = "user_id";
  public static final String EXTRA_PASSWORD = "password";

  private String userId;
  private String password;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Recreation from saved state finishes the screen before the layout or the extras are read.
    if (savedInstanceState != null) {
      finish();
      return;
    }

    setContentView(R.layout.activity_not_agree_helper);
    getSupportActionBar().hide();

    // Binding attaches onClickComplete to the btn_complete view, so it must follow setContentView.
    ButterKnife.bind(this);

    userId = getIntent().getStringExtra(EXTRA_USER_ID);
    password = getIntent().getStringExtra(EXTRA_PASSWORD);
  }

  /**
   * Builds a one-button alert showing the err_not_agree text; its OK button only dismisses the
   * dialog.
   */
  private void showLinkErrorDialog() throws Exception {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.err_not_agree)).setPositiveButton(
        getString(android.R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    builder.create();
    builder.show();
  }

  @OnClick(R.id.btn_complete)
  public void onClickComplete() {

  }
}
