/*
 * Renders a post's header card from PostMetadata: title, author, subreddit, age, score, comment
 * count, and nsfw and gold badges. The relative age and the markdown-converted title are computed
 * once in the constructor. setupInnerViewElements only looks up the views and copies those values
 * and the metadata fields into them.
 */
package com.eltetor.redditswipe.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.model.PostMetadata;
import com.eltetor.redditswipe.utils.TextFormatter;
import com.eltetor.redditswipe.views.LinkMovementHelper;

import it.gmariotti.cardslib.library.internal.Card;

import org.ocpsoft.prettytime.PrettyTime;

public class PostTitleCard extends Card {
    private PostMetadata postMetadata;
    private String timeAgo;
    private CharSequence formattedTitle;

    /**
     * PrettyTime measures the creation time against the moment of construction, so the age shown
     * stays fixed for as long as this card instance is reused.
     */
    public PostTitleCard(Context context, PostMetadata postMetadata) {
        super(context, R.layout.title_page);
        this.postMetadata = postMetadata;
        timeAgo = new PrettyTime().format(this.postMetadata.getCreated());
        formattedTitle = TextFormatter.getInstance().markdownToText(this.postMetadata.getTitle());
    }
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        TextView titleView = (TextView) view.findViewById(R.id.titleTextView);
        TextView authornameView = (TextView) view.findViewById(R.id.authornameTextView);
        TextView subredditView = (TextView) view.findViewById(R.id.subredditTextView);
        TextView timeView = (TextView) view.findViewById(R.id.timeTextView);
        TextView upView = (TextView) view.findViewById(R.id.upTextView);
        TextView numCommentsView = (TextView) view.findViewById(R.id.numCommentsTextView);
        TextView nsfwView = (TextView) view.findViewById(R.id.nsfwTextView);
        TextView goldView = (TextView) view.findViewById(R.id.goldTextView);

        // The title uses the shared LinkMovementHelper instance as its movement method, which
        // governs how touches on the formatted title text are handled.
        titleView.setMovementMethod(LinkMovementHelper.getInstance());
        titleView.setText(formattedTitle);
        authornameView.setText(postMetadata.getAuthor());
        subredditView.setText("/r/" + postMetadata.getSubreddit());
        timeView.setText(timeAgo);
        // Concatenating with an empty string turns the numeric score into text; setText given a
        // bare int would instead read it as a string resource id.
        upView.setText("" + postMetadata.getUps());

        // Zero counts as non-negative, so a score of 0 is orange like a score of 12, while -3 is
        // blue.
        if (postMetadata.getUps() >= 0)
            upView.setTextColor(getContext().getResources().getColor(android.R.color.holo_orange_light));
        else
            upView.setTextColor(getContext().getResources().getColor(android.R.color.holo_blue_light));

        nsfwView.setText("nsfw");
        if (postMetadata.isNsfw())
            nsfwView.setVisibility(View.VISIBLE);
        else
            nsfwView.setVisibility(View.GONE);

        // The badge shows only for a positive count, so 2 becomes "2 gold"; a count of 0 hides it
        // with GONE, so it takes no space.
        if (postMetadata.getGilded() > 0)
        {
            goldView.setText(postMetadata.getGilded() + " gold");
            goldView.setVisibility(View.VISIBLE);
        }
        else
            goldView.setVisibility(View.GONE);

        numCommentsView.setText(postMetadata.getNumComments() + " comments");
    }
}
