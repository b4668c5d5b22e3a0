/*
 * Base card for comment rows. It picks a colour for the nesting depth, draws that colour as a
 * vertical line beside nested comments, and indents the card by depth unless it is compact. Its
 * setup hides both content sections, so a subclass calls super first and then shows the section it
 * fills.
 */
package com.eltetor.redditswipe.cards;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.eltetor.redditswipe.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

public abstract class BaseCommentCard extends Card {

    protected boolean compact = false;

    private int depth = 0;

    private int levelColor;
    private int accentColor;

    private View verticalLine;

    public BaseCommentCard(Context context, int depth, boolean compact) {
        super(context, R.layout.comment_card_layout);

        int levelColorId = android.R.color.holo_green_light;

        this.compact = compact;
        this.depth = depth;

        // Depths 1 and 3, and any depth not listed (including those above 10), keep the default
        // light green.
        switch(this.depth) {
            case 2:
                levelColorId = android.R.color.holo_blue_light;
                break;
            case 4:
                levelColorId = android.R.color.holo_orange_light;
                break;
            case 5:
                levelColorId = android.R.color.holo_red_light;
                break;
            case 6:
                levelColorId = android.R.color.holo_purple;
                break;
            case 7:
                levelColorId = android.R.color.holo_blue_dark;
                break;
            case 8:
                levelColorId = android.R.color.holo_green_dark;
                break;
            case 9:
                levelColorId = android.R.color.holo_orange_dark;
                break;
            case 10:
                levelColorId = android.R.color.holo_red_dark;
                break;
        }

        Resources resources = context.getResources();
        levelColor = resources.getColor(levelColorId);
        accentColor = resources.getColor(android.R.color.holo_blue_dark);

    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        //Always use this super method
        super.setupInnerViewElements(parent, view);

        verticalLine = view.findViewById(R.id.verticalLine);
        verticalLine.setBackgroundColor(levelColor);
        // Top-level comments get no line.
        if(depth == 1) verticalLine.setVisibility(View.GONE);
        else verticalLine.setVisibility(View.VISIBLE);
        CardView cardView = (CardView) getCardView();

        // Clamped here, after the colour was chosen, and stored, so the indent stops growing past
        // the tenth level.
        if(depth > 10) depth = 10;

        if(compact) cardView.setPadding(17, 17, 17, 27);
        else cardView.setPadding((depth - 1) * 10, 0, 0, 0);

        view.findViewById(R.id.commentContent).setVisibility(View.GONE);
        view.findViewById(R.id.moreCommentsContent).setVisibility(View.GONE);

    }

    /**
     * Only records the flag; the padding changes the next time setupInnerViewElements runs.
     */
    public void setCollapsed(boolean collapsed) {
        this.compact = collapsed;
    }


}
