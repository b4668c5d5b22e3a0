/*
 * Shows a username and password form and signs the user in on a background thread when the login
 * button is clicked. The click handler rejects blank fields. Otherwise it starts a one-off
 * AsyncTask that calls DataFetcher.login with the typed values and the remember checkbox, and puts
 * the button into a disabled, endless progress state. onPostExecute shows a toast, sets the
 * button's final progress and sends a login or login-failure analytics event.
 */
package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditApplication;
import com.eltetor.redditswipe.analytics.AnalyticsTracker;
import com.eltetor.redditswipe.analytics.Event;

public class LoginFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener and the task below capture root and use it for their Context, so it must
        // outlive this method.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.login_page, container, false);

        final FloatLabel usernameLabel = (FloatLabel) root.findViewById(R.id.login_username);
        final FloatLabel passwordLabel = (FloatLabel) root.findViewById(R.id.login_password);

        usernameLabel.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        usernameLabel.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_person_grey,
                0, 0, 0);
        // The password variation masks the typed characters. It only applies combined with
        // TYPE_CLASS_TEXT.
        passwordLabel.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordLabel.getEditText()
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_secure_grey, 0, 0, 0);

        // The checkbox is read inside doInBackground, so its state when the task runs is what gets
        // passed to login.
        final CheckBox rememberBox = (CheckBox) root.findViewById(R.id.login_remember_password);

        final ActionProcessButton loginButton = (ActionProcessButton) root.findViewById(R.id.login_dialog_login);
        loginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both values are read at click time and captured as finals, so edits made
                        // while the task runs do not change what is sent.
                        final String username = usernameLabel.getEditText().getText().toString();
                        final String password = passwordLabel.getEditText().getText().toString();

                        // No empty strings
                        if (username.trim().equals("")) {
                            // Trimming makes whitespace-only input count as empty, for example "
                            // ". The username is checked first, so only one toast appears when
                            // both fields are blank.
                            String message = root.getContext().getResources()
                                    .getString(R.string.login_dialog_empty_username);
                            Toast.makeText(root.getContext(), message, Toast.LENGTH_SHORT).show();
                        } else if (password.trim().equals("")) {
                            String message = root.getContext().getResources()
                                    .getString(R.string.login_dialog_empty_password);
                            Toast.makeText(root.getContext(), message, Toast.LENGTH_SHORT).show();
                        } else {
                            // A new task is built on every valid click, because an AsyncTask can
                            // be executed only once.
                            AsyncTask loginTask = new AsyncTask<String, Integer, Boolean>() {

                                @Override
                                protected Boolean doInBackground(String... params) {
                                    return DataFetcher.getInstance()
                                            .login(root.getContext(), username, password,
                                                    rememberBox.isChecked());
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);

                                    if (success) {
                                        Toast.makeText(root.getContext(),
                                                root.getContext().getResources().getString(R.string.login_success),
                                                Toast.LENGTH_SHORT).show();
                                        // The button stays disabled after a successful login; it
                                        // is re-enabled only in the failure branch.
                                        loginButton.setProgress(100);

                                        // Log to analytics
                                        Activity activity = getActivity();
                                        // Analytics is skipped when getActivity() returns null.
                                        if (activity != null) {
                                            Event event = new Event(
                                                    Event
                                                            .ANALYTICS_EVENTS
                                                            .LOGIN);
                                            AnalyticsTracker.getInstance(
                                                    (RedditApplication) activity.getApplication())
                                                    .trackEvent(event);
                                        }
                                    } else {
                                        Toast.makeText(root.getContext(),
                                                root.getContext().getResources().getString(R.string.login_error),
                                                Toast.LENGTH_SHORT).show();
                                        // A progress of -1 shows the failed state. Re-enabling the
                                        // button lets the user retry, which builds a new task.
                                        loginButton.setProgress(-1);
                                        loginButton.setEnabled(true);

                                        // Log to analytics
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            Event event = new Event(Event.ANALYTICS_EVENTS.LOGIN_FAILURE);
                                            AnalyticsTracker.getInstance(
                                                    (RedditApplication) activity.getApplication())
                                                    .trackEvent(event);
                                        }
                                    }
                                }
                            };

                            // The button is disabled before the task starts, so a second click
                            // cannot launch a parallel login.
                            loginButton.setMode(ActionProcessButton.Mode.ENDLESS);
                            loginButton.setEnabled(false);
                            loginButton.setProgress(50);

                            // Get colors
                            int color1 = getResources().getColor(android.R.color.holo_blue_bright);
                            // Four colours feed the endless animation, with the bright shade used
                            // first and last.
                            int color2 = getResources().getColor(android.R.color.holo_blue_light);
                            int color3 = getResources().getColor(android.R.color.holo_blue_dark);
                            int color4 = getResources().getColor(android.R.color.holo_blue_bright);
                            loginButton.setColorScheme(color1, color2, color3, color4);

                            // The empty array only satisfies execute's varargs; doInBackground
                            // ignores its params and uses the captured username and password.
                            loginTask.execute(new String[0]);

                            // Hide the keyboard so we can show the progress button
                            Activity activity = getActivity();
                            if (activity != null) {
                                InputMethodManager imm = (InputMethodManager) activity
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The keyboard is left alone when getActivity() returns null.
                                imm.hideSoftInputFromWindow(
                                        activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                }
        );


        return root;
    }

    /**
     * No data is fetched for this page, so the BaseFragment hook is left empty.
     */
    @Override
    protected void loadData(View view) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getTitle() {
        // The title is a fixed string rather than a resource.
        return "login";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu to be called; that override adds no items of its own.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

}
