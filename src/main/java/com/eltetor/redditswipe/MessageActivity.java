/*
 * Displays one private message. onCreate reads the Message from the intent's extras, fills four
 * text views from it, formats the markdown body and makes its links tappable. The home button in
 * the action bar finishes the activity. The intent must carry the message under MESSAGE_KEY.
 */
package com.eltetor.redditswipe;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.eltetor.redditswipe.model.Message;
import com.eltetor.redditswipe.utils.TextFormatter;
import com.eltetor.redditswipe.views.LinkMovementHelper;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Shows one private message: author, subject, age and body. The message comes as the Parcelable
 * extra "MESSAGE_KEY" (see MessageCard); up closes the screen.
 */
public class MessageActivity extends BaseActivity {
    /**
     * Must match the key under which the sender puts the Parcelable.
     */
    private static final String MESSAGE_KEY = "MESSAGE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);
        // Shows the up arrow; its tap arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Message message = getIntent().getExtras().getParcelable(MESSAGE_KEY);

        TextView authorView = (TextView) findViewById(R.id.message_author);
        TextView subjectView = (TextView) findViewById(R.id.message_subject);
        TextView timeView = (TextView) findViewById(R.id.message_time);
        TextView bodyView = (TextView) findViewById(R.id.message_body);

        authorView.setText(message.getAuthor());
        subjectView.setText(message.getSubject());
        // PrettyTime gives the age relative to now, such as "3 hours ago"; the text is set once
        // here and does not refresh while the screen stays open.
        timeView.setText(new PrettyTime().format(message.getCreated()));
        // The body is markdown; links in it open when tapped.
        bodyView.setText(TextFormatter.getInstance().formatText(message.getBody()));
        bodyView.setMovementMethod(LinkMovementHelper.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Every other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
