/*
 * The send button's listener trims the text, drops empty input, disables itself and starts
 * SendFeedbackAsyncTask, which shares the btnSend field with it. doInBackground builds the form
 * fields from GlobalSharedPreference, posts them off the main thread and reduces the JSON reply to
 * a boolean. onPostExecute runs back on the main thread, shows a toast, then either closes the
 * screen or re-enables the button for another try.
 */
package kr.pelvomex.k_messenger.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.model.request.BasicNameValuePair;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.UrlConnectionBuilder;

import org.json.JSONObject;

/**
 * Feedback form (More → Send feedback). The text is posted to the web server's
 * CoolchatDef.URL_FEEDBACK with the member identity the notice page posts (MemberIdentity,
 * EnterpriseIdentity, Passwd digest); a toast tells the result and a sent form closes.
 */
public class SendFeedbackActivity extends AppCompatActivity
{
	private EditText etFeedback;
	private Button btnSend;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_feedback);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.send_feedback_title));

		etFeedback = (EditText) findViewById(R.id.et_feedback);
		btnSend = (Button) findViewById(R.id.btn_send_feedback);
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Because of the trim, whitespace-only input counts as empty and is never posted.
				String content = etFeedback.getText().toString().trim();
				if (content.isEmpty())
				{
					return;
				}
				// One post at a time; the button comes back when the post fails.
				btnSend.setEnabled(false);
				new SendFeedbackAsyncTask().execute(content);
			}
		});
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

	class SendFeedbackAsyncTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			List<BasicNameValuePair> values = new ArrayList<>();
			// Each value is read from GlobalSharedPreference at post time, on the background
			// thread, and numbers go as decimal strings.
			values.add(new BasicNameValuePair("MemberIdentity", String.valueOf(GlobalSharedPreference.getUserKey(SendFeedbackActivity.this))));
			values.add(new BasicNameValuePair("EnterpriseIdentity", String.valueOf(GlobalSharedPreference.getEnterpriseId(SendFeedbackActivity.this))));
			// The stored password is not sent as stored: it goes through
			// CommonUtils.getDigestString with the stored encrypt type first.
			values.add(new BasicNameValuePair("Passwd", CommonUtils.getDigestString(GlobalSharedPreference.getEncryptType(SendFeedbackActivity.this),
					GlobalSharedPreference.getPassword(SendFeedbackActivity.this))));
			values.add(new BasicNameValuePair("content", params[0]));
			try
			{
				JSONObject result = new UrlConnectionBuilder(GlobalSharedPreference.getWebServerUrl(SendFeedbackActivity.this) + CoolchatDef.URL_FEEDBACK)
						.setMethod("POST")
						.setValues(values)
						.execute()
						.getJSONObject();
				// optString returns "" for a missing field, so only a reply whose "result" reads
				// "true" (string or JSON boolean) counts as sent.
				return result != null && "true".equals(result.optString("result"));
			}
			catch (Exception e)
			{
				// Any failure, whether network, HTTP or JSON parsing, ends as false and so
				// re-enables the button.
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent)
		{
			if (sent)
			{
				DialogManager.showSimpleToast(SendFeedbackActivity.this, getString(R.string.send_feedback_success));
				finish();
			}
			else
			{
				DialogManager.showSimpleToast(SendFeedbackActivity.this, getString(R.string.send_feedback_fail));
				btnSend.setEnabled(true);
			}
		}
	}
}
