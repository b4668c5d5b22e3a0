/*
 * Shows the user's subreddit list in a ListView, taking it from saved state or fragment arguments,
 * else from SubredditStore, else from a background fetch when that list is null or empty. onCreate
 * picks the source, and loadData either builds the list at once or fetches on an AsyncTask and
 * builds it if the view still exists. populateList wraps each subreddit in a DrawerItem and
 * observes the adapter, so each data change rebuilds `subreddits`, saves it to the store and
 * notifies the attached activity through SubredditsChangeListener. The same `subreddits` field is
 * saved in the instance state bundle, so a recreated fragment starts from it.
 */
package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.DrawerItem;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.adapters.SubredditListAdapter;
import com.eltetor.redditswipe.model.Subreddit;
import com.eltetor.redditswipe.utils.AppUtils;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.Logger;
import com.eltetor.redditswipe.utils.SubredditStore;

import java.util.ArrayList;
import java.util.List;

public class SubredditsFragment extends BaseFragment {

    public static final String TAG = ClassNames.simpleNameOf(SubredditsFragment.class);

    private ListView listView;
    private View progressBar;
    /**
     * Raw list of Subreddit objects, shared by onCreate, loadData, the adapter observer and
     * onSaveInstanceState; the observer replaces it with a new list on each adapter change.
     */
    ArrayList subreddits;
    SubredditListAdapter adapter;

    /**
     * The host activity, set only when it implements SubredditsChangeListener and cleared in
     * onDetach, so it may be null.
     */
    SubredditsChangeListener listener;

    /**
     * When true, adapter changes are still saved to the store but the listener is not notified.
     */
    boolean ignoreChanges = false;

    /**
     * Swaps the progress bar for the list and builds a new adapter each time it runs, so any
     * earlier adapter and its observer are dropped.
     */
    private void populateList(View view) {
        progressBar.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        ArrayList drawerItems = new ArrayList<>();
        for (Subreddit subreddit : (ArrayList<Subreddit>) subreddits) {
            drawerItems.add(new DrawerItem(-1, subreddit, false));

        }
        adapter = new SubredditListAdapter(view.getContext(),
                R.layout.subreddit_list_item, drawerItems);
        // The adapter gets the listener too, and onAttach passes it again if the activity attaches
        // after the adapter exists.
        adapter.setFragment(listener);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Rebuild the subreddit list from the adapter, persist it and notify the listener
                List items = adapter.getItems();
                ArrayList subredditList = new ArrayList<>();
                for (Object item : items) {
                    DrawerItem drawerItem = (DrawerItem) item;
                    // Items that are not subreddits are kept as a Subreddit built from the item's
                    // title with a null second argument, so the saved list has one entry per
                    // adapter item in the same order.
                    if (drawerItem.isSubreddit()){
                        subredditList.add(drawerItem.getSubreddit());
                    } else {
                        subredditList.add(new Subreddit(drawerItem.getTitle(), null));
                    }
                }
                subreddits = subredditList;
                SubredditStore.getInstance(getActivity()).saveSubreddits(subreddits);

                // The list is saved before this check, so changes persist even with no listener
                // attached.
                if (listener != null && !ignoreChanges)
                    listener.onSubredditsChanged();
            }
        });
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The list stays hidden behind the progress bar until populateList runs.
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.subreddits_fragment, container, false);
        TextView textView = (TextView) view.findViewById(R.id.loadingSubredditsTextView);
        // A failure to set the font is only logged, so the view is still returned.
        try {
            textView.setTypeface(AppUtils.getTypeface(getActivity()));
        } catch (Exception e) {
            Logger.logError(TAG, "Error setting font on comments page");
        }
        listView = (ListView) view.findViewById(R.id.subredditsFragmentListView);
        progressBar = view.findViewById(R.id.subredditPageProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public String getTitle(){
         return "subreddits";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SubredditsChangeListener) {
            listener = (SubredditsChangeListener) activity;
            if (adapter != null)
                adapter.setFragment(listener);
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A saved bundle takes priority over the arguments; if the chosen bundle lacks the key,
        // the list comes from SubredditStore instead.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (args != null
                && args.containsKey("SUBREDDIT_LIST_KEY"))
            subreddits = args.getParcelableArrayList("SUBREDDIT_LIST_KEY");
        else
            subreddits = (ArrayList<Subreddit>) SubredditStore.getInstance(getActivity()).getSubreddits();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.subreddits_menu, menu);
    }

    @Override
    protected void loadData(View view) {

        // A null or empty list starts a network fetch; for example, a store holding no subreddits
        // leads here to DataFetcher.fetchSubreddits on a background thread.
        if (subreddits != null && subreddits.size() != 0)
            populateList(view);
        else
            new AsyncTask<String, Void, ArrayList<Subreddit>>() {

                @Override
                protected ArrayList<Subreddit> doInBackground(String... params) {
                    return (ArrayList<Subreddit>) DataFetcher.getInstance()
                            .fetchSubreddits();
                }

                @Override
                protected void onPostExecute(ArrayList<Subreddit> subreddits) {
                    deliverSubreddits(subreddits);
                }

                protected void deliverSubreddits(ArrayList<Subreddit> subreddits){
                    super.onPostExecute(subreddits);
                    // The field is set even if the view is gone, so a later loadData finds a
                    // non-empty list and skips the fetch.
                    SubredditsFragment.this.subreddits = subreddits;
                    // A view left before the fetch ended shows the kept list when it is made again.
                    if (getView() != null)
                        populateList(getView());
                }

            }.execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.subreddits_add_menu:
                // open the add-subreddit dialog, replacing any one already shown
                AddSubredditFragment fragment = new AddSubredditFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Removing any fragment tagged "dialog" in the same transaction keeps only one add
                // dialog on screen; addToBackStack lets Back undo the transaction.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.

                fragment.show(ft, "dialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing until populateList has made an adapter, so calls made before the list loads are
     * lost.
     */
    public void subscribeTo(String subreddit) {
        if (adapter != null) {
            String message;
            // A subreddit already in the adapter is not added again; the user is told instead.
            if (!adapter.containsSubreddit(subreddit)) {
                adapter.updateSubscription(subreddit, true, null);
                message = "subscribing...";
            } else
                message = "already subscribed to " + subreddit;
            FragmentActivity context = getActivity();
            // The toast is skipped when the fragment is detached and has no activity.
            if (context != null)
                Toast.makeText(context, message,
                        Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDetach() {
        // Cleared so adapter changes after detaching do not call the old activity.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A null list is not saved, so a recreated fragment falls back to the arguments or the
        // store.
        if (subreddits != null)
            savedInstanceState.putParcelableArrayList("SUBREDDIT_LIST_KEY",
                    subreddits);
    }

    @Override
    public void onResume() {
        super.onResume();

    }


}
