package com.eltetor.redditswipe.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.model.Post;
import com.eltetor.redditswipe.utils.AppUtils;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.Logger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

/**
 * Wrapper fragment that shows a loading screen or loads another fragment once it has the data ready.
 */
public class LoadingFragment extends Fragment {

    private static final String TAG = ClassNames.simpleNameOf(LoadingFragment.class);

    /**
     * Kept so the post can be shown again after the fragment is recreated, such as on rotation.
     */
    private Post post;
    private int pageNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.loading_fragment, container, false);

        CardViewNative cardView = (CardViewNative) view.findViewById(R.id.loadedSpinnerCardView);

        // See if we have data already loaded - this will be the case when rotating the screen
        if (post == null) {

            // Create a Card
            Card card = new Card(view.getContext(), R.layout.progress_bar_view);
            card.setInnerLayout(R.layout.progress_bar_view);

            TextView loadingText = (TextView) view.findViewById(R.id.activityLoadingTextView);
            // A typeface failure is only logged, and the text keeps its default font.
            try {
                loadingText.setTypeface(AppUtils.getTypeface(view.getContext()));
            } catch (Exception e) {
                Logger.logError(TAG, "Could not load stupid typeface...");
            }

            // Set card in the cardView
            cardView.setCard(card);

            cardView.setVisibility(View.VISIBLE);
        } else {
            // A restored post hides the spinner card; onViewCreated shows the post page once
            // getView() gives this view.
            cardView.setVisibility(View.INVISIBLE);
        }


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (post != null) {
            showPost(pageNumber, post);
        }
    }

    public void showPost(int pageNumber, Post post) {
        // Stored before the view check, so when no view exists yet, view creation shows this post
        // later.
        this.post = post;
        this.pageNumber = pageNumber;
        Logger.logVerbose(TAG, "Updating loading fragment at page " + pageNumber);

        if (getView() != null) {

            getView().findViewById(R.id.loadedSpinnerCardView).setVisibility(View.GONE);

            // The transaction may throw IllegalStateException. It is logged, and the post stays
            // stored for the next view creation.
            try {
                getView().findViewById(R.id.loadedFragmentContainer).setVisibility(View.VISIBLE);

                // Show the post's page in the container, in place of one that was restored there
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.loadedFragmentContainer,
                                HorizontalScreenSlidePageFragment.newInstance(pageNumber, post))
                        .commit();
            } catch (IllegalStateException e) {
                Logger.logWarning(TAG, "Illegal state exception when trying to update loading fragment " + e.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys are present only when a post was saved, and must match the ones written in onSaveInstanceState().
        if (savedInstanceState != null && savedInstanceState.containsKey("POST")) {
            this.post = savedInstanceState.getParcelable("POST");
            this.pageNumber = savedInstanceState.getInt("PAGE_NUMBER");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save props in case we get rotated
        if (post != null) {
            outState.putParcelable("POST", post);
            outState.putInt("PAGE_NUMBER", pageNumber);
        }
    }
}
