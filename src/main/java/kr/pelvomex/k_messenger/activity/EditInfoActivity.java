/*
 * Edits one profile value, or changes the password, and returns the new value to the caller as an
 * activity result. The "type" extra picks the layout and, for the single-field form, the title,
 * input type, length cap and counter; "prev" supplies the current value. The done menu item
 * validates the input for its type, then sets RESULT_OK with "type" and "after" extras. It
 * finishes without setting a result when the value is unchanged, ignoring case. While the user
 * types, MyInfoTextWatcher keeps the character counter up to date.
 */
package kr.pelvomex.k_messenger.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;

public class EditInfoActivity extends BaseActionBarChattingActivity {
    private static final String TAG = "EditInfoActivity";
    /**
     * Required hook from the base activity; this screen has no work to do once the service is
     * bound.
     */
    @Override
    protected void onResumeWithServiceBinded() {

    }

    /**
     * Set per type in initEditInfoView and read by MyInfoTextWatcher. It stays 0 for the password
     * type, which attaches no watcher.
     */
    public int max_length;
    private TextView tvTextCount;
    private EditText etModified;
    private EditText etCurPW;
    private EditText etEditedPW;
    private EditText etConfirmPW;
    /**
     * Accepts only ASCII letters and digits, with at least one of each: "abc12345" matches, while
     * "abcdefgh" and "abc 1234" do not.
     */
    private static final String regularExpression = "^(?=.*[a-zA-Z])(?=.*[0-9])[a-zA-Z0-9]+$";
    /**
     * Inclusive password length bounds: index 0 is the minimum (8) and index 1 the maximum (20).
     */
    private static final int PASSWORD_LIMIT[] = {8, 20};
    /**
     * Taken from the "type" extra. It is used with TYPE.equals and switch, so the extra must be
     * present.
     */
    private String TYPE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes instead of rebuilding its state.
        if (savedInstanceState != null){
            finish();
            return;
        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initEditInfoView() {
        setContentView(R.layout.activity_edit_info);
        etModified = findViewById(R.id.et_modified);
        tvTextCount = findViewById(R.id.tv_text_count);
        // Title and hint both start as the "hint" extra. Each case below overwrites them, except
        // that roomName and usrName keep the extra as their hint.
        String hint = getIntent().getStringExtra("hint");
        String title = hint;
        //EditText 제한길이들
        InputFilter[] filterArray = new InputFilter[1];
        // The previous value is placed before the per-type setup, so the initial counter text
        // includes its length.
        String prev = getIntent().getStringExtra("prev");
        etModified.setText(prev);
        // A type not listed here matches no case: the title stays as the hint extra, and no length
        // filter, counter or watcher is set up.
        switch (TYPE) {
            case "status":
                title = getString(R.string.info_status_title);
                hint = getString(R.string.info_status_hint);
                etModified.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                max_length = 20;
                filterArray[0] = new InputFilter.LengthFilter(max_length);
                etModified.setFilters(filterArray);
                tvTextCount.setVisibility(View.VISIBLE);
                // The counter string is formatted with the current length and the cap as its two
                // arguments.
                tvTextCount.setText(getString(R.string.info_text_count, etModified.getText().length(), max_length));
                etModified.addTextChangedListener(new MyInfoTextWatcher());
                break;
            case "tel":
                title = getString(R.string.info_tel_title);
                hint = getString(R.string.info_tel_hint);
                etModified.setInputType(InputType.TYPE_CLASS_PHONE);
                max_length = 30;
                filterArray[0] = new InputFilter.LengthFilter(max_length);
                etModified.setFilters(filterArray);
                tvTextCount.setVisibility(View.VISIBLE);
                tvTextCount.setText(getString(R.string.info_text_count, etModified.getText().length(), max_length));
                etModified.addTextChangedListener(new MyInfoTextWatcher());
                break;
            case "mobile":
                title = getString(R.string.info_mobile_title);
                hint = getString(R.string.info_mobile_hint);
                etModified.setInputType(InputType.TYPE_CLASS_PHONE);
                max_length = 30;
                filterArray[0] = new InputFilter.LengthFilter(max_length);
                etModified.setFilters(filterArray);
                // Keeps prev when it is non-empty; otherwise it may fill the field with the
                // device's own number. The counter is INVISIBLE rather than GONE, so it keeps its
                // space, and the watcher still updates it.
                setPhoneNum(etModified, prev);
                tvTextCount.setVisibility(View.INVISIBLE);
                etModified.addTextChangedListener(new MyInfoTextWatcher());
                break;
            case "email":
                title = getString(R.string.info_email_title);
                hint = getString(R.string.info_email_hint);
                max_length = 50;
                filterArray[0] = new InputFilter.LengthFilter(max_length);
                etModified.setFilters(filterArray);
                tvTextCount.setVisibility(View.VISIBLE);
                tvTextCount.setText(getString(R.string.info_text_count, etModified.getText().length(), max_length));
                etModified.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                etModified.addTextChangedListener(new MyInfoTextWatcher());
                break;

            case "roomName":
                title = getString(R.string.chat_room_name);
                max_length = 50;
                filterArray[0] = new InputFilter.LengthFilter(max_length);
                etModified.setFilters(filterArray);
                tvTextCount.setVisibility(View.VISIBLE);
                tvTextCount.setText(getString(R.string.info_text_count, etModified.getText().length(), max_length));
                etModified.addTextChangedListener(new MyInfoTextWatcher());
                break;

            case "usrName":
                title = getString(R.string.change_user_name);
                max_length = 15;
                filterArray[0] = new InputFilter.LengthFilter(max_length);
                etModified.setFilters(filterArray);
                tvTextCount.setVisibility(View.VISIBLE);
                tvTextCount.setText(getString(R.string.info_text_count, etModified.getText().length(), max_length));
                etModified.addTextChangedListener(new MyInfoTextWatcher());
                break;
        }
        getSupportActionBar().setTitle(title);
        etModified.setHint(hint);
        // Focuses the field so the user can type straight away.
        etModified.requestFocus();
    }

    /**
     * Three empty password fields; nothing is prefilled from "prev".
     */
    private void initEditPasswordView() {
        setContentView(R.layout.activity_edit_password);
        etCurPW = findViewById(R.id.et_cur_password);
        etEditedPW = findViewById(R.id.et_edited_password);
        etConfirmPW = findViewById(R.id.et_confirm_password);
        String title = getString(R.string.info_password_title);
        getSupportActionBar().setTitle(title);

    }

    private void initViews() {
        this.TYPE = getIntent().getStringExtra("type");

        // Only "password" gets the separate layout; every other type value goes through
        // initEditInfoView.
        if (TYPE.equals("password")) {
            initEditPasswordView();
        }
        else {
            initEditInfoView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_info_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without a result, so the caller receives RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_btn_done:
                Intent intent = new Intent();
                String preVal = getIntent().getStringExtra("prev");
                if (TYPE.equals("password")) {
                    // For a password, the "prev" extra is compared with the confirm field. A null
                    // prev never counts as unchanged, so validation always runs.
                    if(isNothingChanged(preVal,etConfirmPW.getText().toString())) {
                        finish();
                        // Finishing here without setResult returns RESULT_CANCELED, so the caller
                        // sees no change.
                        return false;
                    }
                    else if (!checkPW())
                        return false;
                    else
                        intent.putExtra("type", TYPE).putExtra("after", etConfirmPW.getText().toString());
                }
                else if (TYPE.equals("email")) {
                    // Email only goes on to format validation when the value actually differs from
                    // prev.
                    if(isNothingChanged(preVal,etModified.getText().toString())) {
                        finish();
                        return false;
                    }
                    else if (!isValidEmail())
                        return false;
                    else
                        intent.putExtra("type", TYPE).putExtra("after", etModified.getText().toString());
                }
                else if (TYPE.equals("usrName")) {
                    if(isNothingChanged(preVal,etModified.getText().toString())) {
                        finish();
                        return false;
                    }
                    else
                        intent.putExtra("type", TYPE).putExtra("after", etModified.getText().toString());
                }
                else {
                    if(isNothingChanged(preVal,etModified.getText().toString())) {
                        finish();
                        return false;
                    }
                    else
                        intent.putExtra("type", TYPE).putExtra("after", etModified.getText().toString());
                }
                // Reached only after a type-specific branch has put "type" and "after" into the
                // intent.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }

        // Also reached after the up and done handling, so the base class still sees the item.
        return super.onOptionsItemSelected(item);
    }
    /**
     * The comparison ignores case, so changing only letter case counts as no change. A null
     * preVal counts as changed.
     */
    private boolean isNothingChanged(String preVal, String aftVal){
        if(preVal != null && preVal.equalsIgnoreCase(aftVal))
            return true;
        else
            return false;
    }

    /**
     * Checks run in a fixed order, and each failure shows its own toast and returns false. The
     * order is: letter-and-digit policy on the new password; no empty field; current password
     * equals the stored one; new equals confirm; new differs from current; length 8–20. For
     * example, a correct current password with "abc123" in both new fields passes every check up
     * to length, then fails at 6 < 8 with the policy toast.
     */
    private boolean checkPW() {
        String curPw = etCurPW.getText().toString();
        String editedPW = etEditedPW.getText().toString();
        String confirmPW = etConfirmPW.getText().toString();

        if(editedPW.matches(regularExpression) == true) {
            if(Strings.isNullOrEmpty(curPw) || Strings.isNullOrEmpty(editedPW) || Strings.isNullOrEmpty(confirmPW)) {
                DialogManager.showSimpleToast(this, getString(R.string.password_error_empty));
                return false;
            }
            else if(curPw.equals(GlobalSharedPreference.getPassword(this)) ) {
                if(editedPW.equals(confirmPW)) {
                    if(curPw.equals(editedPW)) {
                        DialogManager.showSimpleToast(this, getString(R.string.password_error_same_password));
                        return false;
                    }
                    else if(editedPW.length() < PASSWORD_LIMIT[0] || editedPW.length() > PASSWORD_LIMIT[1]){
                        DialogManager.showSimpleToast(this, getString(R.string.edit_info_password_policy));
                        return false;
                    }
                    else
                        return true;
                }
                else {
                    DialogManager.showSimpleToast(this, getString(R.string.password_error_different));
                    return false;
                }
            }
            else {
                DialogManager.showSimpleToast(this, getString(R.string.password_error_wrong));
                return false;
            }
        }
        else {
            // The regex failure shows the same policy toast as the length check.
            DialogManager.showSimpleToast(this, getString(R.string.edit_info_password_policy));
        }

        return false;
    }

    /**
     * An empty field passes, so the email can be cleared. Non-empty text must match
     * Patterns.EMAIL_ADDRESS, or a toast is shown and false returned.
     */
    public boolean isValidEmail() {
        String email = etModified.getText().toString();
        boolean ret = true;
        if (!Strings.isNullOrEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ret = false;
        }

        if (ret) {
            return true;
        }
        else {
            DialogManager.showSimpleToast(this, getString(R.string.info_email_wrong));
        }

        return false;
    }

    /**
     * A non-empty prev takes precedence. Otherwise the device line number is used, with every
     * "+82" replaced by "0", so "+8210…" becomes "010…". A null or empty device number leaves the
     * field as it was.
     */
    private void setPhoneNum(EditText et, String prev) {
        if (prev != null && !prev.isEmpty()) {
            et.setText(prev);
        } else {
            TelephonyManager tMgr = (TelephonyManager) EditInfoActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();

            if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
                if (mPhoneNumber.contains("+82")) {
                    et.setText(mPhoneNumber.replace("+82", "0"));
                } else {
                    et.setText(mPhoneNumber);
                }
            }
        }
    }

    /**
     * Attached to etModified by each type case that sets up the single-field form; it updates
     * tvTextCount as the text changes.
     */
    class MyInfoTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the length from etModified rather than from s. The LengthFilter set in
            // initEditInfoView already caps typed input at max_length.
            int length = etModified.getText().length();

            if (length > max_length) {
                etModified.setText(etModified.getText().toString().substring(etModified.length() - 1));
            }
            tvTextCount.setText(getString(R.string.info_text_count, length, max_length));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
