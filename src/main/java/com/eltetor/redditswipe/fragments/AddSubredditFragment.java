/*
 * Shows a dialog that reads a subreddit name and hands it to the host activity. onAttach keeps the
 * activity as the listener if it implements OnSubredditAddedListener, and onDetach clears it
 * again. Clicking the add button reads the text field, passes the text to the listener when one is
 * set, and then dismisses the dialog.
 */
package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.eltetor.redditswipe.R;

public class AddSubredditFragment extends DialogFragment {

    OnSubredditAddedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Add Subreddit");
        // Clearing these window flags lets the dialog take focus and receive keyboard input.
        // Together with SOFT_INPUT_STATE_VISIBLE, this asks for the soft keyboard as soon as the
        // dialog opens.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.add_subreddit_dialog, container, false);
        Button addSubredditButton = (Button) view.findViewById(R.id.add_subreddit);
        final EditText subredditField = (EditText) view.findViewById(R.id.subredditName);
        final Context dialogContext = getDialog().getContext();
        if (dialogContext != null) {
            InputMethodManager manager = (InputMethodManager) dialogContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(subredditField, InputMethodManager.SHOW_IMPLICIT);
        }
        addSubredditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed exactly as typed, including an empty string, with no trimming
                // or checks. The dialog closes whether or not a listener received the text.
                String subredditText = subredditField.getText().toString();
                if (listener != null) {
                    listener.onSubredditAdded(subredditText);
                }
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnSubredditAddedListener) {
            listener = (OnSubredditAddedListener) activity;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
