/*
 * Binds each DrawerItem in the given list to a list_item row, showing its icon when it has one,
 * its title in white, and a separator when it is checked. The row whose title is
 * "placeholder_image" shows a spinner instead of the title. The spinner is filled from the
 * subreddit_filter array, starts on the entry equal to selectedFilter, and hands later choices to
 * the listener set through setListener. The spinnerPrimed flag is shared by that row's binding and
 * its selection callback, so the selection made while binding is not reported.
 */
package com.eltetor.redditswipe.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltetor.redditswipe.DrawerItem;
import com.eltetor.redditswipe.R;

import java.util.ArrayList;

public class ItemListAdapter extends ArrayAdapter {

    /**
     * May stay null; the spinner callback checks it before reporting a choice.
     */
    OnFilterSelectedListener listener;
    private ArrayList items;
    private String selectedFilter;
    /**
     * Set to false each time the spinner row is bound. The first onItemSelected call after that
     * sets it to true, and only calls after that reach the listener.
     */
    boolean spinnerPrimed;

    public ItemListAdapter(Context context, int textViewResourceId, ArrayList items, String selectedFilter) {
        super(context, textViewResourceId);
        this.items = items;
        this.selectedFilter = selectedFilter;
    }

    public void setListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The count comes from the list passed to the constructor, because the ArrayAdapter base was
     * given no items.
     */
    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // Rows are recycled, so every visibility and listener below is set on each bind, not only
        // when the row is inflated.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item, null);
        }

        DrawerItem drawerItem = (DrawerItem) items.get(position);

        ImageView iconImage = (ImageView) v.findViewById(R.id.listItemIconImage);
        // An icon of -1 means none, and the image is removed from the layout instead of being left
        // blank.
        if (drawerItem.getIcon() != -1) {
            iconImage.setImageResource(drawerItem.getIcon());
            iconImage.setVisibility(View.VISIBLE);
        } else {
            iconImage.setVisibility(View.GONE);
        }

        final TextView titleText = (TextView) v.findViewById(R.id.listItemText);

        titleText.setText(drawerItem.getTitle());
        titleText.setVisibility(View.VISIBLE);

        //noinspection ConstantConditions
        View separator = v.findViewById(R.id.separatorLayout);
        if(drawerItem.isChecked()) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }

        View descriptionLayout = v.findViewById(R.id.list_item_description_layout);
        descriptionLayout.setVisibility(View.VISIBLE);

        if(drawerItem.isSubreddit()) {
            //color for subreddits
            titleText.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        } else {
            //color for non subreddits
            titleText.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        }
        titleText.setTextColor(Color.WHITE);

        final Spinner spinner = (Spinner) v.findViewById(R.id.subredditFilter);
        if(drawerItem.getTitle().equals("placeholder_image")) {
            spinnerPrimed = false;
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.subreddit_filter, R.layout.spinner_text_view);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setVisibility(View.VISIBLE);
            descriptionLayout.setVisibility(View.GONE);
            // Compares each spinner entry with selectedFilter. If none is equal, the spinner keeps
            // its first entry selected.
            for (int i=0; i<spinner.getCount();i++){
                if (spinner.getItemAtPosition(i).equals(selectedFilter)){
                    spinner.setSelection(i);
                    break;
                }
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // the first selection comes from setting up the spinner, not from the user
                    if (spinnerPrimed && listener != null) {
                        String value = (String) spinner.getSelectedItem();
                        listener.onFilterSelected(value);
                    }
                    spinnerPrimed = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // The spinner takes the title's place in this row.
            titleText.setVisibility(View.GONE);
        } else {
            spinner.setVisibility(View.GONE);
            // Clearing the listener stops a recycled spinner row from reporting selections once it
            // shows an ordinary item.
            spinner.setOnItemSelectedListener(null);
        }

        return v;
    }





}
