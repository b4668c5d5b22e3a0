package com.eltetor.redditswipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.cards.PostTitleCard;
import com.eltetor.redditswipe.model.PostMetadata;

import it.gmariotti.cardslib.library.view.CardViewNative;

/**
 * Vertical page container for the title
 */
public class TitlePageFragment extends VerticalScreenSlidePageFragment {

    private PostMetadata metadata;
    private PostTitleCard titleCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.title_card_view, container, false);
        CardViewNative cardView = (CardViewNative) view.findViewById(R.id.titleCardViews);
        // titleCard must already have been built by onCreate(Bundle), or the card view is given null.
        cardView.setCard(titleCard);
        return view;
    }

    @Override
    public void onPageVisible() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = getArguments();
        // The getArguments() bundle wins over saved state here. Whichever is chosen must be non-null and hold
        // POST_METADATA.
        Bundle startingState = state != null ? state : savedInstanceState;
        metadata = startingState.getParcelable(TitlePageFragment.Messages.POST_METADATA.name());

        titleCard = new PostTitleCard(getActivity(), metadata);
    }

    @Override
    public void onPageSelected() {

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the title card can be rebuilt from saved state.
        outState.putParcelable(TitlePageFragment.Messages.POST_METADATA.name(), metadata);
    }

    public enum Messages {
        POST_METADATA
    }
}
