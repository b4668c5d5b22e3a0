/*
 * Shows the user's subreddits, each with a remove button, and keeps the list in step with
 * subscribe and unsubscribe requests. When logged out, a request changes the local list at once.
 * When logged in, an AsyncTask asks DataFetcher to look up the subreddit and change the
 * subscription. It then shows the outcome as a toast on the main thread, tells the
 * SubredditsChangeListener, and edits the list only on success. The positions map gives every item
 * an id that survives removals, so the adapter can report stable ids.
 */
package com.eltetor.redditswipe.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.DrawerItem;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.fragments.SubredditsChangeListener;
import com.eltetor.redditswipe.model.Subreddit;
import com.eltetor.redditswipe.utils.NotLoggedInException;

import java.util.ArrayList;
import java.util.HashMap;

public class SubredditListAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * Maps each item to the list index it had at the start, or to the next id no item has had
     * (nextId) when added later. Entries are not renumbered when an earlier item is removed.
     */
    HashMap<DrawerItem, Integer> positions = new HashMap<>();
    /**
     * The same list object the base adapter was given, so edits made here are what the base
     * adapter shows.
     */
    ArrayList<DrawerItem> items;
    SubredditsChangeListener fragment;
    /**
     * The next unused id. It only grows, so an id freed by a removal is never handed out again.
     */
    private int nextId;

    public SubredditListAdapter(Context context, int textViewResourceId, ArrayList<DrawerItem> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        for (int i = 0; i < this.items.size(); i++) {
            positions.put(this.items.get(i), i);
        }
        nextId = this.items.size();
    }

    public ArrayList<DrawerItem> getItems() {
        return items;
    }

    public void setFragment(SubredditsChangeListener fragment) {
        this.fragment = fragment;
    }

    public void updateSubscription(final String subredditName, final boolean subscribe, final DrawerItem item) {
        final DataFetcher fetcher = DataFetcher.getInstance();
        // When logged out, nothing is sent to the server and the change lives only in this list.
        if (!fetcher.isLoggedIn()) {
            if(subscribe) { //just add the subreddit
                DrawerItem newItem = new DrawerItem(-1, new Subreddit(subredditName, ""), false);
                items.add(newItem);
                positions.put(newItem, nextId++);
            } else {
                items.remove(item);
                positions.remove(item);
            }
            notifyDataSetChanged();
        } else { //we are logged in!
            new AsyncTask<Void, Void, String>() {
                // Set only when the server change succeeded, and onPostExecute uses it as the
                // success signal. The local variable of the same name in doInBackground hides it
                // until the success branch copies the value here.
                private Subreddit subreddit;

                @Override
                protected String doInBackground(Void... params) {
                    String result;
                    //check that we can get the subreddit
                    Subreddit subreddit = fetcher.fetchSubredditInfo(subredditName);
                    if (subreddit == null) {
                        result = "couldn't find subreddit";
                    } else {
                        boolean subbed;
                        try {
                            subbed = fetcher.setSubscribed(subreddit, subscribe);
                        } catch(NotLoggedInException e) {
                            // Returns at once with its own message. The field stays null, so the
                            // list is left as it is.
                            return "login to " + (subscribe ? "subscribe" : "unsubscribe") + " to a subreddit";
                        }
                        if(!subbed) result = "couldn't " + (subscribe ? "" : "un") + "subscribe to subreddit :(";
                        else {
                            this.subreddit = subreddit;
                            result = subscribe ? "subscribed to " + subreddit.getName() : "unsubscribed from " + subreddit.getName();
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                    // The listener is told even when the request failed.
                    if(fragment != null) fragment.onSubredditsChanged();
                    if (subreddit != null) {
                        if(subscribe) {
                            DrawerItem newItem = new DrawerItem(-1, subreddit, false);
                            items.add(newItem);
                            positions.put(newItem, nextId++);
                        } else {
                            items.remove(item);
                            positions.remove(item);
                        }
                        notifyDataSetChanged();
                    }
                }
            }.execute();
        }
    }

    /**
     * Compares case-insensitively after trimming both sides, so " Pics" matches "pics". Items with
     * no title are skipped.
     */
    public boolean containsSubreddit(String newSubreddit) {
        for(DrawerItem i : items) {
            String title = i.getTitle();
            if(title == null) continue;
            if(title.toLowerCase().trim().equals(newSubreddit.trim().toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Example: items A, B and C get ids 0, 1 and 2. Removing B leaves A:0 and C:2, and a later add
     * gets id 3, so getItemId(1) returns 2. Out-of-range positions give -1.
     */
    @Override
    public long getItemId(int position) {
        if(position < 0 || position >= positions.size()) return -1;
        DrawerItem item = getItem(position);
        return positions.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.subreddit_list_item, null);
        }

        final TextView subredditText = (TextView) v.findViewById(R.id.subredditListItemText);

        final DrawerItem item = items.get(position);
        subredditText.setText(item.getTitle());

        final ImageButton removeButton = (ImageButton) v.findViewById(R.id.subredditListItemRemove);
        // The listener is set again on each bind, so a recycled row's button acts on the item now
        // shown in it.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String subredditName = (String) subredditText.getText();
                updateSubscription(subredditName, false, item);
                // This toast appears right away. A result toast follows only when the request is
                // sent while logged in.
                Toast.makeText(getContext(), "unsubscribing...", Toast.LENGTH_SHORT).show();
            }
        });

        return v;
    }

}
