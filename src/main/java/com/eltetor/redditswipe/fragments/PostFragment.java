/*
 * Inflates the post form. On each submit press it reads the three fields on the UI thread and
 * hands them to a new AsyncTask, which calls DataFetcher.submitPost in the background. The task's
 * boolean result and a not-logged-in flag, both settled in doInBackground, choose one of three
 * toasts in onPostExecute. Attaching to an activity records a POST analytics event through the
 * application's tracker. loadData does nothing for this screen.
 */
package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditApplication;
import com.eltetor.redditswipe.analytics.AnalyticsTracker;
import com.eltetor.redditswipe.analytics.Event;
import com.eltetor.redditswipe.utils.NotLoggedInException;

/**
 * Submits a new text post (subreddit, title, text) on a background task and tells the result by
 * toast.
 */
public class PostFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        final View root = inflater.inflate(R.layout.post_fragment, container, false);

        final EditText subredditField = (EditText) root.findViewById(R.id.post_subreddit);
        final EditText titleField = (EditText) root.findViewById(R.id.post_title);
        final EditText textField = (EditText) root.findViewById(R.id.post_text);

        Button submitButton = (Button) root.findViewById(R.id.post_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read here on the UI thread; doInBackground must not touch views.
                final String subreddit = subredditField.getText().toString().trim();
                // Title and text are sent as typed; only the subreddit is trimmed, so a name typed
                // as " pics " is sent and toasted as "pics".
                final String title = titleField.getText().toString();
                final String text = textField.getText().toString();

                // A new task is made per click and nothing here disables the button, so each press
                // sends its own submit.
                new AsyncTask<Void, Void, Boolean>() {
                    // Set in doInBackground, read in onPostExecute.
                    private boolean notLoggedIn = false;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean success;
                        try {
                            success = DataFetcher.getInstance().submitPost(subreddit, title, text);
                        } catch (NotLoggedInException e) {
                            notLoggedIn = true;
                            success = false;
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        // Checked in this order: success, then the login flag, then a generic
                        // error that also covers a plain false from submitPost.
                        if (success) {
                            Toast.makeText(root.getContext(), "posted to /r/" + subreddit, Toast.LENGTH_SHORT).show();
                        } else if (notLoggedIn) {
                            Toast.makeText(root.getContext(), "login to post", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(root.getContext(), "error posting", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        });

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Tracked on every attach, as the other screens do.
        Event event = new Event(Event.ANALYTICS_EVENTS.POST);
        // The cast assumes the activity's application is a RedditApplication, the type getInstance
        // takes.
        AnalyticsTracker.getInstance((RedditApplication) activity.getApplication()).trackEvent(event);
    }

    @Override
    protected void loadData(View view) {
    }

    @Override
    public String getTitle() {
        return "post";
    }
}
