/*
 * Lets the user compose a private message with a recipient, subject, body and captcha answer, and
 * sends it in the background. onCreate fills the three text fields and the captcha from the
 * saved-state bundle, or from the launching intent's extras on first launch, using the Messages
 * enum names as keys. onSaveInstanceState writes the same keys back, so a recreated screen keeps
 * the typed text and current captcha. The send menu item reads the fields on the UI thread and
 * passes them, with the captcha's iden and mod hash, to DataFetcher; the result decides which
 * toast appears and whether the screen finishes.
 */
package com.eltetor.redditswipe;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.iangclifton.android.floatlabel.FloatLabel;
import com.eltetor.redditswipe.model.Captcha;
import com.eltetor.redditswipe.utils.NotLoggedInException;
import com.eltetor.redditswipe.views.CaptchaView;

public class NewMessageActivity extends BaseActivity {

	private EditText usernameField;
	private EditText subjectField;
	private EditText messageField;

	private CaptchaView captchaView;
	private String username;

	/**
	 * The enum names are the bundle keys shared by onCreate, onSaveInstanceState and whatever
	 * fills the launching intent.
	 */
	public enum Messages {
		USERNAME, SUBJECT, MESSAGE, CAPTCHA
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		FloatLabel usernameLabel = (FloatLabel) findViewById(R.id.new_message_username);
		usernameField = usernameLabel.getEditText();
		usernameField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_person_grey, 0, 0, 0);

		FloatLabel subjectLabel = (FloatLabel) findViewById(R.id.new_message_subject);
		subjectField = subjectLabel.getEditText();

		FloatLabel messageLabel = (FloatLabel) findViewById(R.id.new_message_message);
		messageField = messageLabel.getEditText();

		captchaView = (CaptchaView) findViewById(R.id.newMessageCaptchaView);

		// savedInstanceState is null only on first creation, when the intent extras supply the
		// prefill instead; the launching intent must carry an extras bundle, even an empty one,
		// because bundle is used without a check below.
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = this.getIntent().getExtras();
		}

		if (bundle.containsKey(Messages.USERNAME.name())) {
			username = bundle.getString(Messages.USERNAME.name());
			usernameField.setText(username);
		}

		if (bundle.containsKey(Messages.SUBJECT.name())) {
			subjectField.setText(bundle.getString(Messages.SUBJECT.name()));
		}

		if (bundle.containsKey(Messages.MESSAGE.name())) {
			messageField.setText(bundle.getString(Messages.MESSAGE.name()));
		}

		// A saved captcha is restored rather than cleared, so after recreation the view keeps the
		// same captcha the user was answering.
		if (bundle.containsKey(Messages.CAPTCHA.name())) {
			Captcha captcha = bundle.getParcelable(Messages.CAPTCHA.name());
			captchaView.setCaptcha(captcha);
		} else {
			captchaView.clearCaptcha();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.new_message_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		case R.id.new_message_menu_send:
			// The values are copied into final locals because the anonymous task can only capture
			// final variables, and views must not be read from its background thread.
			final String usernameText = usernameField.getText().toString();
			final String subjectText = subjectField.getText().toString();
			final String messageText = messageField.getText().toString();
			final String captchaResponse = captchaView.getCaptchaResponse();
			final Captcha captcha = captchaView.getCaptcha();

			// A null captcha means none is loaded, so nothing is sent and only an error toast is
			// shown.
			if (captcha != null) {
				new AsyncTask<Void, Void, Boolean>() {

					// Written in doInBackground and read in onPostExecute, which AsyncTask runs
					// after doInBackground returns; it separates the not-logged-in failure from
					// other failures.
					private boolean notLoggedIn = false;

					@Override
					protected Boolean doInBackground(Void... params) {
						boolean success;
						try {
							success = DataFetcher.getInstance().sendPrivateMessage(usernameText, subjectText,
									messageText, captcha.getIden(), captchaResponse, captcha.getModHash());
						} catch (NotLoggedInException e) {
							success = false;
							notLoggedIn = true;
						}
						return success;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						// Only success closes the screen; on failure the fields stay filled so the
						// user can try again.
						if (result) {
							Toast.makeText(NewMessageActivity.this, "Message sent", Toast.LENGTH_SHORT).show();
							NewMessageActivity.this.finish();
						} else {
							if (notLoggedIn) {
								Toast.makeText(NewMessageActivity.this, "login to send messages", Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(NewMessageActivity.this, "error sending message", Toast.LENGTH_SHORT)
										.show();
							}
						}

					};
				}.execute();
			} else {
				// This method already runs on the UI thread, so runOnUiThread executes the
				// Runnable immediately.
				this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(NewMessageActivity.this, "Could not post, error with captcha",
								Toast.LENGTH_SHORT).show();

					}
				});
			}

			// The send item counts as handled even when sending was skipped or fails, so it never
			// reaches the superclass.
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These saved values take precedence over the intent extras the next time onCreate runs.
		outState.putString(Messages.USERNAME.name(), usernameField.getText().toString());
		outState.putString(Messages.SUBJECT.name(), subjectField.getText().toString());
		outState.putString(Messages.MESSAGE.name(), messageField.getText().toString());
		// The captcha is stored only when present; its absence makes onCreate clear the captcha
		// view.
		if (captchaView.getCaptcha() != null) {
			outState.putParcelable(Messages.CAPTCHA.name(), captchaView.getCaptcha());
		}
	}
}
